/*
 * Checks the dashboard and agenda actions against counts taken straight from the database, so the
 * checks hold whatever rows other test classes have added. Each test reads a figure, adds rows
 * through the Dao or the harness, and compares the action's new answer with the matching SQL
 * count. The agenda tests sign in as users of different roles and check which items, and which
 * counts, each one sees.
 */
package io.v.nutz;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.nutz.dao.Chain;
import org.nutz.dao.Sqls;
import org.nutz.lang.util.NutMap;

class DashboardTest {

    static AppHarness.Client admin;

    @BeforeAll
    static void start() throws Exception {
        AppHarness.start();
        admin = new AppHarness.Client().login("admin");
    }

    /**
     * Runs a query that yields one integer, used as the expected value of a figure.
     */
    static int sql(String sql) {
        return AppHarness.dao().execute(Sqls.fetchInt(sql)).getInt();
    }

    static int number(String path) throws Exception {
        // The JSON number may be parsed as Integer, Long or a decimal type, so it is read through
        // Number.
        return ((Number) admin.data(path)).intValue();
    }

    /**
     * Adds a medicalaid row owned by u_t1001 with the given type, state and total_grant. A
     * nanoTime-based id keeps the rows distinct.
     */
    static void medical(int type, int state, double grant) {
        AppHarness.dao().insert("medicalaid", Chain.make("id", "m" + System.nanoTime()).add("type", type)
                .add("state_id", state).add("total_grant", grant).add("user_id", "u_t1001"));
    }

    @Test
    void theFiguresFollowTheRows() throws Exception {
        String path = "/platform/aid/dashboard/";
        int members = number(path + "getAidFundMember");
        int thisYear = number(path + "getAidFundMemberYear");
        // A member who joins now raises both the all-time count and this year's count by one.
        AppHarness.newUser("002001", "退休", true);
        assertEquals(members + 1, number(path + "getAidFundMember"));
        assertEquals(thisYear + 1, number(path + "getAidFundMemberYear"));
        assertEquals(sql("SELECT COUNT(1) FROM user WHERE aidFundMember = 1 AND YEAR(aidFundMemberJoinTime) = YEAR(NOW())"), thisYear + 1);

        Map<String, List<Map<String, Object>>> unions = admin.data(path + "unionMember");
        // Picks unioncode "02" from tableData and compares its value with the member count for
        // union id un02.
        Map<String, Object> union = unions.get("tableData").stream().filter(m -> "02".equals(m.get("unioncode"))).findFirst().orElseThrow();
        assertEquals(sql("SELECT COUNT(1) FROM user WHERE unionid = 'un02' AND aidFundMember = 1"), ((Number) union.get("value")).intValue());
        List<Map<String, Object>> states = admin.data(path + "userStateMember");
        // Index 1 of userStateMember is taken as the 退休 figure and index 0 of personTypeMember as
        // 教学, so these checks depend on the order of the lists.
        assertEquals(sql("SELECT COUNT(1) FROM user WHERE userState = '退休' AND aidFundMember = 1"), ((Number) states.get(1).get("value")).intValue());
        List<Map<String, Object>> types = admin.data(path + "personTypeMember");
        assertEquals(sql("SELECT COUNT(1) FROM user WHERE personType = '教学' AND aidFundMember = 1"), ((Number) types.get(0).get("value")).intValue());

        medical(1, 700, 1200);
        medical(2, 700, 3000);
        Map<String, Object> counts = admin.data(path + "getAidMedical");
        assertEquals(sql("SELECT COUNT(1) FROM medicalaid WHERE type = 1"), ((Number) counts.get("med")).intValue());
        assertEquals(sql("SELECT COUNT(1) FROM medicalaid WHERE type = 2"), ((Number) counts.get("weightmed")).intValue());
        // Both new rows use state 700, so their 1200 + 3000 = 4200 of grants are included in the
        // expected sum.
        assertEquals(sql("SELECT SUM(total_grant) FROM medicalaid WHERE state_id = 700"), number(path + "getAidMedicalMoney"));
    }

    @Test
    void theFundAgendaShowsTheItemsOfTheUsersRoles() throws Exception {
        List<NutMap> all = admin.data("/platform/aid/fund/agent/getAgenda");
        // admin sees all three fund items in this order, and the third item counts the records in
        // state 3020.
        assertEquals(List.of("/platform/aidfund/sub", "/platform/aidfund/retirement", "/platform/aidfund/foundation"), all.stream().map(m -> m.getString("url")).toList());
        assertEquals(sql("SELECT COUNT(1) FROM aid_fund_member_audit_record WHERE stateId = 3020"), all.get(2).getInt("number"));

        // Adds a fresh state-3000 record. The expected count limits records to users of union
        // un02, which is the scope h06's item is checked against.
        AppHarness.dao().insert("aid_fund_member_audit_record", Chain.make("id", "a" + System.nanoTime()).add("stateId", 3000).add("userId", "u_t1001"));
        List<NutMap> union = new AppHarness.Client().login("h06").data("/platform/aid/fund/agent/getAgenda");
        assertEquals(1, union.size());
        assertEquals("/platform/aidfund/sub", union.get(0).getString("url"));
        assertEquals("icon-sub", union.get(0).getString("iconClass"));
        assertEquals(sql("SELECT COUNT(1) FROM aid_fund_member_audit_record a JOIN user u ON u.id = a.userId WHERE a.stateId = 3000 AND u.unionid = 'un02'"),
                union.get(0).getInt("number"));
    }

    @Test
    void theMedicalAgendaShowsTheItemsOfTheUsersRoles() throws Exception {
        // admin gets six medical items, while opc and xghcn each see only their own review item.
        assertEquals(6, admin.<List<?>>data("/platform/medical/aid/agent/getAgenda").size());
        medical(3, 200, 0);
        List<NutMap> opc = new AppHarness.Client().login("opc").data("/platform/medical/aid/agent/getAgenda");
        assertEquals(1, opc.size());
        assertEquals("/platform/fw/medicalAid/opc/review", opc.get(0).getString("url"));
        // opc's number counts state-200 records of types 1 and 3, which includes the type-3 row
        // added just before.
        assertEquals(sql("SELECT COUNT(1) FROM medicalaid WHERE state_id = 200 AND type IN (1, 3)"), opc.get(0).getInt("number"));
        List<NutMap> cashier = new AppHarness.Client().login("xghcn").data("/platform/medical/aid/agent/getAgenda");
        assertEquals(List.of("/platform/fw/medicalAid/car/review"), cashier.stream().map(m -> m.getString("url")).toList());
    }
}
