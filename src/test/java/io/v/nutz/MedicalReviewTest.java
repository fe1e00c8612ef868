/*
 * Moves medicalaid records through the review chain and reads state_id back after each step. Most
 * tests insert rows directly at a chosen state and call the endpoint as the account that reviews
 * that state. Helpers build rows (aid), read their state (state), test whether a page lists a
 * record (listed) and build payout rows as JSON (json). The tests cover a full pass from 100 to
 * 700, a rejection at each step, refused callers, yearly totals written by the payout, and the
 * exports.
 */
package io.v.nutz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.entity.Record;
import org.nutz.lang.util.NutMap;

class MedicalReviewTest {

    static final String FW = "/platform/fw/medicalAid/";

    @BeforeAll
    static void start() throws Exception {
        AppHarness.start();
    }

    /** Inserts a record at a state and gives its id. */
    static String aid(String userId, int type, int state, Object... columns) {
        // A nanoTime id keeps rows apart across tests and runs. The diagnosis contains the id, so
        // an export can be searched for one record by its diagnosis text.
        String id = "v" + System.nanoTime();
        Chain chain = Chain.make("id", id).add("user_id", userId).add("type", type).add("state_id", state).add("year", 2026)
                .add("apply_time", "2026-03-01 10:00:00").add("disease_type_code", "A").add("disease_diagnosis", "诊断" + id);
        // columns is read as name and value pairs added after the defaults; an odd count makes
        // columns[i + 1] throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < columns.length; i += 2) {
            chain.add(columns[i].toString(), columns[i + 1]);
        }
        AppHarness.dao().insert("medicalaid", chain);
        return id;
    }

    /**
     * Throws NullPointerException when the id has no row, because fetch then returns null.
     */
    static int state(String id) {
        return AppHarness.dao().fetch("medicalaid", Cnd.where("id", "=", id)).getInt("state_id");
    }

    /**
     * Puts the paging parameters before the filters. For the filters audit, 3 the parameters
     * become pageNumber, 1, pageSize, 1000, audit, 3. Only that first page is searched, so a
     * record beyond the first 1000 rows would read as unlisted.
     */
    static boolean listed(AppHarness.Client client, String page, String id, Object... filters) throws Exception {
        Object[] params = new Object[filters.length + 4];
        System.arraycopy(filters, 0, params, 4, filters.length);
        params[0] = "pageNumber";
        params[1] = 1;
        params[2] = "pageSize";
        params[3] = 1000;
        Map<String, List<NutMap>> data = client.data(FW + page + "/pageData", params);
        return data.get("list").stream().anyMatch(m -> id.equals(m.getString("id")));
    }

    /** One row of a payout list, as JSON. */
    static String json(String id, String userId, Object... fields) {
        // Field values are appended unquoted, so numbers go in as they are and strings must bring
        // their own quotes. For example, fields total_grant, 2 add ,"total_grant":2 before the
        // closing brace.
        StringBuilder sb = new StringBuilder("{\"id\":\"" + id + "\",\"user_id\":\"" + userId + "\",\"apply_time\":\"2026-03-01 10:00:00\",\"disease_type_code\":\"A\"");
        for (int i = 0; i < fields.length; i += 2) {
            sb.append(",\"").append(fields[i]).append("\":").append(fields[i + 1]);
        }
        return sb.append("}").toString();
    }

    /**
     * One submitted application passes every step: h04 takes it to 200, opc to 300, xghkj to 400,
     * then wyh03 and wyh02 to 600, and xghcn to 700. Each reviewer must first find it on their own
     * page.
     */
    @Test
    void oneApplicationWalksFrom100To700() throws Exception {
        String userId = AppHarness.newUser("002001", "在职", true), invoice = "R" + System.nanoTime();
        // All four amounts are 1, matching the values the payout row sends later.
        new AppHarness.Client().login(userId).data(FW + "common/apply/doAdd", "data", "{\"invoice_num\":\"" + invoice
                + "\",\"individual_pay\":1,\"overall_individual_pay\":1,\"deductible\":1,\"materials\":1}", "sign", AppHarness.SIGN);
        String id = AppHarness.dao().fetch("medicalaid", Cnd.where("invoice_num", "=", invoice)).getString("id");

        AppHarness.Client unit = new AppHarness.Client().login("h04");
        assertTrue(listed(unit, "unit/review", id, "audit", "3"));
        unit.data(FW + "unit/review/doReview", "id", id, "idea", "同意", "flag", true, "sign", AppHarness.SIGN);
        assertEquals(200, state(id));
        AppHarness.Client opc = new AppHarness.Client().login("opc");
        assertTrue(listed(opc, "opc/review", id, "audit", "3"));
        // opc reviews with code B, and doEditByAdmin sets it back to A, which the final check
        // after payout expects.
        opc.data(FW + "opc/review/doReview", "id", id, "idea", "同意", "flag", true, "code", "B");
        assertEquals(300, state(id));
        opc.data(FW + "opc/review/doEditByAdmin", "id", id, "code", "A");
        AppHarness.Client accountant = new AppHarness.Client().login("xghkj");
        assertTrue(listed(accountant, "acc/review", id, "audit", "3"));
        accountant.data(FW + "acc/review/doReview", "id", id, "idea", "同意", "flag", true, "total_grant", 2);
        assertEquals(400, state(id));
        // getTotalGrant returns the grant xghkj just set with doReview.
        assertEquals(2.0, ((Number) accountant.data(FW + "acc/review/getTotalGrant", "id", id)).doubleValue());
        AppHarness.Client vice = new AppHarness.Client().login("wyh03");
        assertTrue(listed(vice, "vcr/review", id, "audit", "3"));
        // The batch step's state is not asserted directly; wyh02's listing of the record checks it
        // instead.
        vice.data(FW + "vcr/review/doBatchReview", "ids", id, "idea", "同意", "flag", true);
        AppHarness.Client chairman = new AppHarness.Client().login("wyh02");
        assertTrue(listed(chairman, "cr/review", id, "audit", "3"));
        chairman.data(FW + "cr/review/doReview", "id", id, "idea", "同意", "flag", true, "sign", AppHarness.SIGN);
        assertEquals(600, state(id));
        AppHarness.Client cashier = new AppHarness.Client().login("xghcn");
        // The payout page is filtered by isDisease rather than audit.
        assertTrue(listed(cashier, "car/review", id, "isDisease", "0"));
        // The record goes in ordinaryList with its amounts and grant, and majorList is empty.
        cashier.data(FW + "car/review/doReview", "ids", id, "idea", "已发放", "ordinaryList", "[" + json(id, userId, "individual_pay", 1, "overall_individual_pay", 1, "deductible", 1, "materials", 1, "total_grant", 2) + "]", "majorList", "[]");
        Record paid = AppHarness.dao().fetch("medicalaid", Cnd.where("id", "=", id));
        assertEquals(700, paid.getInt("state_id"));
        assertEquals("u_xghcn", paid.getString("cashier_reviewer"));
        assertEquals("A", paid.getString("disease_type_code"));
    }

    @Test
    void aRejectionAtEachStepLeavesItsState() throws Exception {
        // Each row holds the login, the endpoint, the starting state and the state expected after
        // a refusal. For example, h04 refusing at 100 must leave 150.
        String[][] steps = {{"h04", "unit/review/doReview", "100", "150"}, {"ltxgbc", "retirement/doBatchReview", "155", "156"},
                {"opc", "opc/review/doReview", "200", "250"}, {"xghkj", "acc/review/doReview", "300", "350"},
                {"wyh03", "vcr/review/doReview", "400", "450"}, {"wyh02", "cr/review/doBatchReview", "500", "550"}};
        for (String[] step : steps) {
            // The retirement step is given a record of u_r5001 and every other step a record of
            // u_t1001.
            String id = aid(step[1].startsWith("retirement") ? "u_r5001" : "u_t1001", 1, Integer.parseInt(step[2]));
            // Batch endpoints take ids and the others take id, chosen by the endpoint's name.
            new AppHarness.Client().login(step[0]).data(FW + step[1], step[1].endsWith("BatchReview") ? "ids" : "id", id,
                    "idea", "不同意", "flag", false, "total_grant", 0);
            assertEquals(Integer.parseInt(step[3]), state(id), step[1]);
        }
        // An approval at 155 by ltxgbc must take the record to 200.
        String passed = aid("u_r5001", 1, 155);
        AppHarness.Client retirement = new AppHarness.Client().login("ltxgbc");
        assertTrue(listed(retirement, "retirement", passed, "audit", "3"));
        retirement.data(FW + "retirement/doReview", "id", passed, "idea", "同意", "flag", true);
        assertEquals(200, state(passed));
    }

    /**
     * t1002 must get a 302 from every review endpoint, gh01 must get the own-union message, and a
     * payout call naming a record still at 100 must change neither its state nor its code.
     */
    @Test
    void aReviewNeedsItsPermissionTheUnitStepTheOwnUnionAndThePayoutAnApprovedRecord() throws Exception {
        String id = aid("u_t1001", 1, 100);
        AppHarness.Client staff = new AppHarness.Client().login("t1002");
        for (String action : new String[]{"unit/review/doReview", "unit/review/doBatchReview", "retirement/doReview", "opc/review/doReview", "opc/review/doEditByAdmin",
                "acc/review/doReview", "vcr/review/doReview", "vcr/review/doBatchReview", "cr/review/doReview", "cr/review/doBatchReview", "car/review/doReview"}) {
            // Every parameter any endpoint reads is sent, so the 302 cannot come from a missing
            // parameter.
            assertEquals(302, staff.post(FW + action, "id", id, "ids", id, "flag", true, "code", "B", "ordinaryList", "[]", "majorList", "[]").statusCode(), action);
        }
        assertEquals("只能审核本分工会的申请", new AppHarness.Client().login("gh01").call(FW + "unit/review/doBatchReview", "ids", id, "flag", true).getString("msg"));
        // The record is at 100 and both lists are empty, so the payout must leave it untouched.
        new AppHarness.Client().login("xghcn").data(FW + "car/review/doReview", "ids", id, "ordinaryList", "[]", "majorList", "[]");
        assertEquals(100, state(id));
        assertEquals("A", AppHarness.dao().fetch("medicalaid", Cnd.where("id", "=", id)).getString("disease_type_code"));
    }

    /**
     * The ordinary rows of the two users differ only by one unit of individual_pay. Only the user
     * reach gets year rows: two rows of 10000 each, one of them shared by major1 and major2.
     * major3, with overall_individual_pay 19999, gets no year row for its user but still moves to
     * 700.
     */
    @Test
    void thePayoutWritesTheYearlyTotalsFromTenThousandUp() throws Exception {
        String reach = AppHarness.newUser("002001", "在职", true), below = AppHarness.newUser("002001", "在职", true);
        String ordinary = aid(reach, 1, 600), small = aid(below, 1, 600);
        String major1 = aid(reach, 1, 600), major2 = aid(reach, 1, 600), major3 = aid(below, 1, 600);
        String ordinaryList = "[" + json(ordinary, reach, "individual_pay", 6000, "overall_individual_pay", 2000, "materials", 2000, "deductible", 1000, "total_grant", 1000)
                + "," + json(small, below, "individual_pay", 5999, "overall_individual_pay", 2000, "materials", 2000, "deductible", 1000, "total_grant", 1000) + "]";
        String majorList = "[" + json(major1, reach, "individual_pay", 9000, "materials", 6000, "insured_amount", 2000) + "," + json(major2, reach, "deductible", 8000, "insured_amount", 1000)
                + "," + json(major3, below, "overall_individual_pay", 19999) + "]";
        // The five ids go as one array, and each row of the two lists carries its own amounts.
        new AppHarness.Client().login("xghcn").data(FW + "car/review/doReview", "ids", new Object[]{ordinary, small, major1, major2, major3},
                "idea", "已发放", "ordinaryList", ordinaryList, "majorList", majorList);

        // Ordering by total makes the row order stable for the two checks below.
        List<Record> years = AppHarness.dao().query("medicalaid_user_year", Cnd.where("user_id", "=", reach).asc("total"));
        assertEquals(2, years.size());
        assertEquals(10000.0, years.get(0).getDouble("total"));
        assertEquals(10000.0, years.get(1).getDouble("total"));
        assertEquals(0, AppHarness.dao().count("medicalaid_user_year", Cnd.where("user_id", "=", below)));
        Record linked = AppHarness.dao().fetch("medicalaid", Cnd.where("id", "=", major2));
        assertEquals(AppHarness.dao().fetch("medicalaid", Cnd.where("id", "=", major1)).getString("medicalaid_user_year_id"), linked.getString("medicalaid_user_year_id"));
        // The small ordinary record is given no year link.
        assertNull(AppHarness.dao().fetch("medicalaid", Cnd.where("id", "=", small)).getString("medicalaid_user_year_id"));
        assertEquals(700, state(major3));
    }

    /**
     * The xghcn export must include a record waiting at 600 and leave out one already paid at 700.
     * On the collect page, wyh01 sees both paid records, h04 and t1001 see only u_t1001's, and
     * none sees the waiting one. The downloads must match these views.
     */
    @Test
    void theCashierListAndTheSummaryExportTheirRows() throws Exception {
        String waiting = aid("u_t1001", 1, 600, "total_grant", 1234.5), paid = aid("u_t1001", 1, 700, "total_grant", 321, "cashier_review_time", "2026-04-01");
        String other = aid("u_r5001", 3, 700, "total_grant", 55);
        String cashierSheet = AppHarness.text(new AppHarness.Client().login("xghcn").post(FW + "car/review/DoExport").body());
        assertTrue(cashierSheet.contains("诊断" + waiting) && !cashierSheet.contains("诊断" + paid), cashierSheet);

        AppHarness.Client committee = new AppHarness.Client().login("wyh01");
        // wyh01 sees paid records of both users and of both types 1 and 3.
        assertTrue(listed(committee, "collect", paid) && listed(committee, "collect", other));
        assertFalse(listed(committee, "collect", waiting));
        AppHarness.Client union = new AppHarness.Client().login("h04");
        assertTrue(listed(union, "collect", paid));
        assertFalse(listed(union, "collect", other));
        AppHarness.Client own = new AppHarness.Client().login("t1001");
        assertTrue(listed(own, "collect", paid));
        assertFalse(listed(own, "collect", other));
        // t1001's download is limited to its own paid record, as its page is.
        String mine = AppHarness.text(own.post(FW + "collect/download", "year", 2026).body());
        assertTrue(mine.contains("诊断" + paid) && !mine.contains("诊断" + other), mine);

        String summary = AppHarness.text(committee.post(FW + "collect/download", "year", 2026).body());
        assertTrue(summary.contains("诊断" + paid) && summary.contains("诊断" + other) && !summary.contains("诊断" + waiting), summary);
    }
}
