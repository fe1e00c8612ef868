/*
 * Runs the fund office actions end to end over HTTP as admin and as other signed-in users. It
 * covers member lists scoped by union, membership changes, spreadsheet imports and exports, the
 * yearly pay list and the history backup. Each test seeds its own users through AppHarness and
 * checks the results with direct Dao reads. The permission test posts as a staff user, expects
 * redirects, and then verifies that nothing changed.
 */
package io.v.nutz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.v.nutz.base.utils.DateUtil;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.entity.Record;
import org.nutz.lang.util.NutMap;

class FundAdminTest {

    static AppHarness.Client admin;

    @BeforeAll
    static void start() throws Exception {
        AppHarness.start();
        admin = new AppHarness.Client().login("admin");
    }



    @Test
    void theMemberListIsLimitedToTheOwnUnionUnlessSysadminOrA06() throws Exception {
        // One member in unit 002001 and one in 001001. h04's list must include the first and leave
        // out the second, while a06 can see across unions.
        String inUnion = AppHarness.newUser("002001", "在职", true), elsewhere = AppHarness.newUser("001001", "在职", true);
        List<String> own = AppHarness.ids(new AppHarness.Client().login("h04").data("/platform/aid/fund/manage/pageData", "pageSize", 1000));
        assertTrue(own.contains(inUnion));
        assertFalse(own.contains(elsewhere));
        // Harness ids are also login names, so filtering a06's list by loginname leaves exactly
        // the other-union user.
        List<String> all = AppHarness.ids(new AppHarness.Client().login("a06").data("/platform/aid/fund/manage/pageData", "pageSize", 1000, "loginname", elsewhere));
        assertEquals(List.of(elsewhere), all);
    }

    @Test
    void aMemberChangeEndsTheMembershipOrMovesTheUnit() throws Exception {
        String left = AppHarness.newUser("002001", "在职", true), retired = AppHarness.newUser("002001", "在职", true), moved = AppHarness.newUser("002001", "在职", true);
        // changeType 1 ends the membership and leaves userState alone. Type 3 with 退休 sets the
        // state and writes a quit record already at 3030 with isJoin 0.
        admin.data("/platform/aid/fund/manage/memberChange", "id", left, "changeType", 1);
        admin.data("/platform/aid/fund/manage/memberChange", "id", retired, "changeType", 3, "userState", "退休");
        assertEquals(0, AppHarness.user(left).getInt("aidFundMember"));
        assertEquals("在职", AppHarness.user(left).getString("userState"));
        assertEquals("退休", AppHarness.user(retired).getString("userState"));
        Record quit = AppHarness.dao().fetch("aid_fund_member_audit_record", Cnd.where("userId", "=", retired));
        assertEquals(3030, quit.getInt("stateId"));
        assertEquals(0, quit.getInt("isJoin"));

        // Type 2 moves the user to changeUnit and keeps the membership. The old unit 002001 is
        // kept in user_history, with changeType 1 on that row.
        admin.data("/platform/aid/fund/manage/memberChange", "id", moved, "changeType", 2, "changeUnit", "001001");
        assertEquals("001001", AppHarness.user(moved).getString("unitid"));
        assertEquals(1, AppHarness.user(moved).getInt("aidFundMember"));
        Record history = AppHarness.dao().fetch("user_history", Cnd.where("id", "=", moved));
        assertEquals("002001", history.getString("unitid"));
        assertEquals(1, history.getInt("changeType"));
    }

    @Test
    void importsChangeTheListedUsersAndReportUnknownNumbers() throws Exception {
        // The import template's first row starts with the 工号 and 姓名 headers.
        assertTrue(AppHarness.text(admin.post("/platform/aid/fund/manage/downloadImport").body()).contains("工号|姓名|"));
        String a = AppHarness.newUser("002001", "在职", false), b = AppHarness.newUser("002001", "在职", false);
        // a is a known user and nobody is not; b is left out of the file. a becomes a member, b
        // stays out, and nobody is reported as the only error, keyed by its 工号 column.
        NutMap result = NutMap.WRAP(new String(admin.upload("/platform/aid/fund/manage/doImport", "m.xlsx",
                AppHarness.xlsx(new String[]{"工号", "姓名"}, new String[]{a, "甲"}, new String[]{"nobody", "乙"})).body(), "UTF-8"));
        assertEquals(1, AppHarness.user(a).getInt("aidFundMember"));
        assertEquals(0, AppHarness.user(b).getInt("aidFundMember"));
        NutMap data = result.getAs("data", NutMap.class);
        assertEquals(1, data.getInt("errorCount"));
        assertEquals("nobody", ((Map<?, ?>) data.getList("errorList", Map.class).get(0)).get("工号"));

        // Only b is listed, with 退休, so a keeps 在职.
        admin.upload("/platform/aid/fund/manage/importUserStateChangeRecords", "s.xlsx",
                AppHarness.xlsx(new String[]{"工号", "人员状态"}, new String[]{b, "退休"}));
        assertEquals("退休", AppHarness.user(b).getString("userState"));
        assertEquals("在职", AppHarness.user(a).getString("userState"));
    }

    @Test
    void theExportsHoldTheMembers() throws Exception {
        String member = AppHarness.newUser("002001", "在职", true);
        byte[] fresh = admin.post("/platform/aid/fund/manage/exportNewMember").body();
        // 0xD0 is the first byte of the binary .xls format, so the new-member export is not an
        // .xlsx.
        assertEquals((byte) 0xD0, fresh[0]);
        assertTrue(AppHarness.text(fresh).contains(member));
        // The first seven characters of DateUtil.getDate, passed as the months filter.
        String month = DateUtil.getDate().substring(0, 7);
        String list = AppHarness.text(admin.post("/platform/aid/fund/manage/exportExcel", "months", month).body());
        assertTrue(list.contains(member));
        // The month's list must hold the new member but not r5001.
        assertFalse(list.contains("r5001"));
    }

    @Test
    void aPayListHoldsEveryMemberOnceAndFlipsWhenPaid() throws Exception {
        int year = DateUtil.getYear();
        String fresh = AppHarness.newUser("002001", "在职", true);
        // Called twice so that the single row per user checked below shows the list is not
        // duplicated.
        admin.data("/platform/aid/fund/manage/createPayList");
        admin.data("/platform/aid/fund/manage/createPayList");
        // No member may be left without a pay row for the current year.
        assertEquals(0, AppHarness.dao().count("user", Cnd.where("aidFundMember", "=", 1).and("id", "not in",
                org.nutz.dao.Sqls.create("SELECT userId FROM aid_fund_member_pay WHERE year = " + year))));
        List<Record> rows = AppHarness.dao().query("aid_fund_member_pay", Cnd.where("userId", "=", fresh));
        assertEquals(1, rows.size());
        assertEquals(0, rows.get(0).getInt("payed"));
        // The new row starts unpaid, with money 20.0.
        assertEquals(20.0, rows.get(0).getDouble("money"));
        List<String> unpaid = AppHarness.ids(admin.data("/platform/aidfund/pay/pageData", "isAudit", 0, "loginname", fresh));
        assertEquals(List.of(rows.get(0).getString("id")), unpaid);

        // isPayed toggles the row: the first call marks it paid, and the second sets payed back to
        // 0.
        admin.data("/platform/aidfund/pay/isPayed", "id", unpaid.get(0));
        assertEquals(1, AppHarness.ids(admin.data("/platform/aidfund/pay/pageData", "isAudit", 1, "loginname", fresh)).size());
        admin.data("/platform/aidfund/pay/isPayed", "id", unpaid.get(0));
        assertEquals(0, AppHarness.dao().fetch("aid_fund_member_pay", Cnd.where("id", "=", unpaid.get(0))).getInt("payed"));

        // Importing the user's 工号 and 年份 marks that year's row paid again.
        admin.upload("/platform/aidfund/pay/importUserpays", "p.xlsx", AppHarness.xlsx(new String[]{"工号", "年份"}, new String[]{fresh, "" + year}));
        assertEquals(1, AppHarness.dao().fetch("aid_fund_member_pay", Cnd.where("id", "=", unpaid.get(0))).getInt("payed"));

        String sheet = AppHarness.text(admin.post("/platform/aidfund/pay/download", "year", year, "userState", true).body());
        // The year's sheet, with userState true, must hold the user and the 新会员, 老会员 and 合计：
        // labels.
        assertTrue(sheet.contains(fresh) && sheet.contains("新会员") && sheet.contains("老会员") && sheet.contains("合计："), sheet);

        // doPay for a year five back leaves this user's row in place. doPay for the current year
        // removes every pay row of that year.
        admin.data("/platform/aidfund/pay/doPay", "year", "" + (year - 5));
        assertEquals(1, AppHarness.dao().count("aid_fund_member_pay", Cnd.where("userId", "=", fresh)));
        admin.data("/platform/aidfund/pay/doPay", "year", "" + year);
        assertEquals(0, AppHarness.dao().count("aid_fund_member_pay", Cnd.where("year", "=", year)));
    }

    @Test
    void theOfficeActionsNeedTheirPermissionAndTheNewMemberExportKeepsToTheUnion() throws Exception {
        // A member of unit 001001 and an unpaid row in a year no other test here uses, so the
        // checks below see only these rows.
        String member = AppHarness.newUser("001001", "在职", true), pay = "p" + System.nanoTime();
        AppHarness.dao().insert("aid_fund_member_pay", Chain.make("id", pay).add("userId", member).add("year", 2033).add("money", 20).add("payed", false));
        AppHarness.Client staff = new AppHarness.Client().login("t1001");
        for (String action : new String[]{"aidfund/pay/isPayed", "aidfund/pay/doPay", "aidfund/historyledger/backupMember", "aidfund/historyledger/pageData", "aid/fund/manage/memberChange"}) {
            // Each action, posted by staff user t1001 with every parameter it might read, must
            // answer with a 302 redirect instead of running.
            assertEquals(302, staff.post("/platform/" + action, "id", pay, "year", 2033, "changeType", 1).statusCode(), action);
        }
        // The refused calls must leave the pay row unpaid, no history backup for that year, and
        // the membership in place.
        assertEquals(0, AppHarness.dao().fetch("aid_fund_member_pay", Cnd.where("id", "=", pay)).getInt("payed"));
        assertEquals(0, AppHarness.dao().count("aid_fund_history_member", Cnd.where("year", "=", 2033)));
        assertEquals(1, AppHarness.user(member).getInt("aidFundMember"));
        // h04's new-member export must not include this member of unit 001001.
        assertFalse(AppHarness.text(new AppHarness.Client().login("h04").post("/platform/aid/fund/manage/exportNewMember").body()).contains(member));
    }

    @Test
    void aBackupListsTheMembersOfThatYear() throws Exception {
        String member = AppHarness.newUser("002001", "在职", true);
        // Run twice for the same year, yet the history table must still hold the member once.
        admin.data("/platform/aidfund/historyledger/backupMember", "year", 2031);
        admin.data("/platform/aidfund/historyledger/backupMember", "year", 2031);
        // memberYear must report the year just backed up.
        assertEquals(2031, ((Number) admin.data("/platform/aidfund/historyledger/memberYear")).intValue());
        Map<String, Object> page = admin.data("/platform/aidfund/historyledger/pageData", "aidFundMemberJoinTime", 2031, "pageSize", 1000);
        // The backup page for that year must count every current member.
        assertEquals(AppHarness.dao().count("user", Cnd.where("aidFundMember", "=", 1)), ((Number) page.get("totalCount")).intValue());
        assertEquals(1, AppHarness.dao().count("aid_fund_history_member", Cnd.where("userId", "=", member)));
    }
}
