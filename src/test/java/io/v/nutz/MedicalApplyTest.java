/*
 * Exercises the medical aid application endpoints over HTTP and then checks the rows they leave in
 * medicalaid and related tables through the harness DAO. Each test builds invoice numbers from
 * System.nanoTime, so tests and repeated runs can share one database without tripping the
 * duplicate-invoice rule by accident. Requests go through AppHarness.Client sessions logged in as
 * different accounts. As these tests use them, data gives the decoded payload, call gives the
 * whole reply with its msg, and post gives the raw response for status codes and exported
 * documents.
 */
package io.v.nutz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.entity.Record;
import org.nutz.lang.util.NutMap;

class MedicalApplyTest {

    /**
     * Base paths of the ordinary, special and serious apply endpoints. DETAIL is the path used for
     * findOne, doEdit, doDelete, exportDoc and findAidUser on records of any type.
     */
    static final String COMMON = "/platform/fw/medicalAid/common/apply/", SPECIAL = "/platform/fw/medicalAid/special/apply/",
            SERIOUS = "/platform/fw/medicalAid/serious/apply/", DETAIL = "/platform/fw/medicalAid/common/";

    /**
     * Runs once before any test in this class, and every request and DAO call below depends on it.
     */
    @BeforeAll
    static void start() throws Exception {
        AppHarness.start();
    }

    /**
     * Builds the JSON body of an application with fixed amounts, stay and diagnosis, so only the
     * invoice number varies. Because it is plain text, a test can splice extra fields in after the
     * opening brace, as the draft resubmission does.
     */
    static String form(String invoice) {
        return "{\"invoice_num\":\"" + invoice + "\",\"disease_diagnosis\":\"肺炎\",\"total_medical_expenses\":30000,\"overall_fund_payment\":15000,"
                + "\"individual_pay\":3000,\"overall_individual_pay\":4000,\"deductible\":1000,\"materials\":3000,\"hospital_time\":\"2026-11-01,2026-11-10\",\"on_job\":true}";
    }

    /**
     * Fetches the single medicalaid row whose column equals the value, or null when none matches;
     * the delete test relies on that null.
     */
    static Record aid(String column, Object value) {
        return AppHarness.dao().fetch("medicalaid", Cnd.where(column, "=", value));
    }


    /**
     * Follows one user through the ordinary flow. doSave keeps a draft at state 90, and doAdd on
     * that draft moves it to 100 with the echoed signature kept. A fresh doAdd is stored at 100
     * with type 1, the caller as user_id and exactly one sys_signature row, and a repeat of its
     * invoice is refused. A 退休 user's application starts at 155 instead. The user's page lists
     * only their own two records, while admin sees the other user's record as well.
     */
    @Test
    void anOrdinaryApplicationIsSavedSubmittedAndRoutedByUnit() throws Exception {
        // The d and r suffixes give the draft and the second user's application invoices that
        // differ from the main one.
        String invoice = "C" + System.nanoTime();
        String userId = AppHarness.newUser("002001", "在职", true);
        AppHarness.Client user = new AppHarness.Client().login(userId);
        user.data(COMMON + "doSave", "data", form(invoice + "d"), "sign", AppHarness.SIGN);
        // The draft's signature id is read now so it can be sent back unchanged in the next
        // request.
        String draft = aid("invoice_num", invoice + "d").getString("id"), signature = aid("id", draft).getString("applicant_signature");
        assertEquals(90, aid("id", draft).getInt("state_id"));
        /* as the page's edit form submits a draft with no new drawing: the draft's signature is sent back */
        user.data(COMMON + "doAdd", "data", form(invoice + "d").replace("{", "{\"id\":\"" + draft + "\",\"applicant_signature\":\"" + signature + "\","));
        // The body carried the draft's id, so the same row moves from 90 to 100. Since no sign
        // parameter was sent, the stored signature must still be the echoed one.
        assertEquals(100, aid("id", draft).getInt("state_id"));
        assertEquals(signature, aid("id", draft).getString("applicant_signature"));
        // No id is sent this time, so a new row is created for the plain invoice.
        user.data(COMMON + "doAdd", "data", form(invoice), "sign", AppHarness.SIGN);
        Record added = aid("invoice_num", invoice);
        assertEquals(100, added.getInt("state_id"));
        assertEquals(1, added.getInt("type"));
        assertEquals(userId, added.getString("user_id"));
        // Exactly one sys_signature row must back the new application's signature id.
        assertTrue(AppHarness.dao().count("sys_signature", Cnd.where("id", "=", added.getString("applicant_signature"))) == 1);
        // call is used instead of data because the refusal comes back as a msg, here the
        // duplicate-invoice text.
        assertEquals("重复的发票号码", user.call(COMMON + "doAdd", "data", form(invoice)).getString("msg"));

        // Same department code as the first user but 退休 instead of 在职, which the test expects to
        // change the starting state.
        AppHarness.Client retired = new AppHarness.Client().login(AppHarness.newUser("005001", "退休", true));
        retired.data(COMMON + "doAdd", "data", form(invoice + "r"));
        assertEquals(155, aid("invoice_num", invoice + "r").getInt("state_id"));

        // Two, because the user owns the submitted draft and the new application: the duplicate
        // was refused and the r record belongs to the other user.
        assertEquals(2, AppHarness.ids(user.data(COMMON + "pageData", "pageNumber", 1, "pageSize", 10)).size());
        // A page size of 1000 keeps the new record on the first page even when earlier runs left
        // many rows behind.
        List<String> all = AppHarness.ids(new AppHarness.Client().login("admin").data(COMMON + "pageData", "pageNumber", 1, "pageSize", 1000));
        assertTrue(all.contains(aid("invoice_num", invoice + "r").getString("id")));
    }

    /**
     * Account t1002 tries to save, submit, edit and delete another user's draft. Each action must
     * return the own-application message, and the draft must stay at 90. The same account is
     * expected to get a 302 redirect from the serious endpoints.
     */
    @Test
    void anotherUsersApplicationIsNeitherChangedNorDeletedAndTheSeriousFormIsTheAccountants() throws Exception {
        String invoice = "O" + System.nanoTime();
        new AppHarness.Client().login(AppHarness.newUser("002001", "在职", true)).data(COMMON + "doSave", "data", form(invoice));
        String draft = aid("invoice_num", invoice).getString("id");
        AppHarness.Client other = new AppHarness.Client().login("t1002");
        // Each action gets both an id parameter and a data body naming the draft with a changed
        // invoice, so the refusal must come whichever of the two the endpoint reads.
        for (String action : new String[]{COMMON + "doSave", COMMON + "doAdd", DETAIL + "doEdit", DETAIL + "doDelete"}) {
            // Passing the action as the assertion message names the endpoint that failed.
            assertEquals("只能修改本人的申请", other.call(action, "id", draft, "data", "{\"id\":\"" + draft + "\",\"invoice_num\":\"" + invoice + "x\"}").getString("msg"), action);
        }
        // State 90 shows that none of the four calls changed the draft.
        assertEquals(90, aid("invoice_num", invoice).getInt("state_id"));
        // post is used here because a redirect carries no JSON body to decode.
        assertEquals(302, other.post(SERIOUS + "doAdd", "data", "{}", "total_grant", 1).statusCode());
        assertEquals(302, other.post(SERIOUS + "getAlready", "userid", "u_t1001", "year", 2026).statusCode());
    }

    /**
     * A special submit is stored with type 3 at state 100, and a second submit of the same invoice
     * is refused. The special page of a new user lists just that one record.
     */
    @Test
    void aSpecialApplicationIsSubmittedOnceForAnInvoice() throws Exception {
        String invoice = "S" + System.nanoTime();
        AppHarness.Client user = new AppHarness.Client().login(AppHarness.newUser("002001", "在职", true));
        user.data(SPECIAL + "doAdd", "data", form(invoice), "sign", AppHarness.SIGN);
        assertEquals(3, aid("invoice_num", invoice).getInt("type"));
        assertEquals(100, aid("invoice_num", invoice).getInt("state_id"));
        assertEquals("重复的发票号码", user.call(SPECIAL + "doAdd", "data", form(invoice)).getString("msg"));
        // Because the user is new in this test, the list can be compared with exactly one id.
        assertEquals(List.of(aid("invoice_num", invoice).getString("id")), AppHarness.ids(user.data(SPECIAL + "pageData", "pageNumber", 1, "pageSize", 10)));
    }

    /**
     * Seeds a yearly total of 20000 and a type 1 record at state 700 linked to it. The serious
     * page must first show the year as a row with muy_id and no id. doAdd by xghkj must then
     * create a type 2 record at 400 with its reviewer and review signature set, and getAlready
     * must report the year's sums.
     */
    @Test
    void theAccountantAddsASeriousCaseAndItsYearIsListed() throws Exception {
        String userId = AppHarness.newUser("002001", "在职", true), yearId = "y" + userId;
        // The current year keeps the seeded rows inside the page's year filter.
        int year = java.time.LocalDate.now().getYear();
        // The year column of medicalaid_user_year is given as a date within the year, while
        // medicalaid.year below holds the bare number.
        AppHarness.dao().insert("medicalaid_user_year", Chain.make("id", yearId).add("user_id", userId).add("year", year + "-01-05").add("total", 20000));
        AppHarness.dao().insert("medicalaid", Chain.make("id", "p" + userId).add("user_id", userId).add("type", 1).add("state_id", 700).add("year", year)
                .add("medicalaid_user_year_id", yearId).add("total_medical_expenses", 90000).add("overall_fund_payment", 40000).add("total_grant", 8000));
        AppHarness.Client accountant = new AppHarness.Client().login("xghkj");
        Map<String, List<NutMap>> page = accountant.data(SERIOUS + "pageData", "year", year, "pageNumber", 1, "pageSize", 1000);
        // Before any serious case exists, the year appears with its muy_id and a null id.
        assertTrue(page.get("list").stream().anyMatch(m -> yearId.equals(m.getString("muy_id")) && m.get("id") == null));

        accountant.data(SERIOUS + "doAdd", "data", "{\"user_id\":\"" + userId + "\",\"medicalaid_user_year_id\":\"" + yearId + "\",\"disease_diagnosis\":\"肿瘤\"}",
                "sign", AppHarness.SIGN, "idea", "同意", "total_grant", 12000);
        Record serious = AppHarness.dao().fetch("medicalaid", Cnd.where("user_id", "=", userId).and("type", "=", 2));
        assertEquals(400, serious.getInt("state_id"));
        assertEquals("u_xghkj", serious.getString("accountant_reviewer"));
        // One sign parameter was sent, so the applicant and review signature columns must hold the
        // same id.
        assertEquals(serious.getString("applicant_signature"), serious.getString("accountant_review_signature"));
        page = accountant.data(SERIOUS + "pageData", "year", year, "pageNumber", 1, "pageSize", 1000);
        assertTrue(page.get("list").stream().anyMatch(m -> serious.getString("id").equals(m.getString("id")) && yearId.equals(m.getString("muy_id"))));
        NutMap already = NutMap.WRAP(accountant.<Map<String, Object>>data(SERIOUS + "getAlready", "userid", userId, "year", year));
        // The sums equal the seeded record's 90000 expenses and 8000 grant. already_subsidized
        // stays at 8000 even though the add sent total_grant 12000.
        assertEquals(90000.0, already.getDouble("already_total_medical_expenses"));
        assertEquals(8000.0, already.getDouble("already_subsidized"));
    }

    /**
     * Admin reads the new record with its state name and edits only its diagnosis. Deleting it
     * must then remove the linked sys_file row and the file on disk. findAidUser must find a user
     * made with true as newUser's last argument and none made with false.
     */
    @Test
    void aRecordIsShownEditedAndDeletedWithItsFiles() throws Exception {
        String invoice = "E" + System.nanoTime();
        String userId = AppHarness.newUser("002001", "在职", true);
        new AppHarness.Client().login(userId).data(COMMON + "doAdd", "data", form(invoice));
        String id = aid("invoice_num", invoice).getString("id");
        AppHarness.Client admin = new AppHarness.Client().login("admin");
        // A freshly submitted record at state 100 must report this state name.
        assertEquals("待部门工会主席审核", admin.<Map<String, Object>>data(DETAIL + "findOne", "id", id).get("state_name"));

        // The edit body holds only id and diagnosis, and the next check shows that unsent columns
        // such as invoice_num are kept.
        admin.data(DETAIL + "doEdit", "data", "{\"id\":\"" + id + "\",\"disease_diagnosis\":\"骨折\"}");
        assertEquals("骨折", aid("id", id).getString("disease_diagnosis"));
        assertEquals(invoice, aid("id", id).getString("invoice_num"));

        // A real temporary file is registered in sys_file and referenced from files_invoice as
        // JSON, so the delete has a file on disk to remove.
        File stored = File.createTempFile("invoice", ".jpg");
        AppHarness.dao().insert("sys_file", Chain.make("id", "f" + invoice).add("name", "a.jpg").add("path", stored.getPath()));
        AppHarness.dao().update("medicalaid", Chain.make("files_invoice", "[{\"id\":\"f" + invoice + "\",\"name\":\"a.jpg\"}]"), Cnd.where("id", "=", id));
        admin.data(DETAIL + "doDelete", "id", id);
        assertNull(aid("id", id));
        assertEquals(0, AppHarness.dao().count("sys_file", Cnd.where("id", "=", "f" + invoice)));
        assertTrue(!Files.exists(stored.toPath()));

        Map<String, List<NutMap>> found = admin.data(DETAIL + "findAidUser", "query", userId);
        assertEquals(List.of(userId), AppHarness.ids(found));
        // A user created with false as newUser's last argument must not be found.
        assertTrue(AppHarness.ids(admin.data(DETAIL + "findAidUser", "query", AppHarness.newUser("002001", "在职", false))).isEmpty());
    }

    /**
     * exportDoc must render the ordinary and special forms with their titles and values. For type
     * 2 records it must print amounts that depend on the linked yearly total.
     */
    @Test
    void theApprovalFormsHoldTheRecordAndTheSeriousTiers() throws Exception {
        String invoice = "W" + System.nanoTime();
        String userId = AppHarness.newUser("002001", "在职", true);
        AppHarness.Client user = new AppHarness.Client().login(userId);
        user.data(COMMON + "doAdd", "data", form(invoice), "sign", AppHarness.SIGN);
        user.data(SPECIAL + "doAdd", "data", form(invoice + "s"), "sign", AppHarness.SIGN);
        // Sets total_grant on every record of this user, so the ordinary form must print 150.0.
        AppHarness.dao().update("medicalaid", Chain.make("total_grant", 150), Cnd.where("user_id", "=", userId));
        AppHarness.Client admin = new AppHarness.Client().login("admin");
        String common = AppHarness.text(admin.post(DETAIL + "exportDoc", "id", aid("invoice_num", invoice).getString("id")).body());
        // The two hospital_time dates from form must appear joined by a tilde with spaces.
        assertTrue(common.contains("住院医疗互助基金补助申请审核表") && common.contains(invoice) && common.contains("2026-11-01 ~ 2026-11-10") && common.contains("150.0"), common);
        String special = AppHarness.text(admin.post(DETAIL + "exportDoc", "id", aid("invoice_num", invoice + "s").getString("id")).body());
        assertTrue(special.contains("特殊门诊医疗互助补助金审批表") && special.contains(invoice + "s"), special);

        // Each total is paired with the amounts its serious form must contain. For example, 20000
        // expects only 11000.00, while 160000 expects 8000.00, 22500.00 and 16500.00. Only the
        // presence of the strings is checked, not their position.
        double[] totals = {20000, 40000, 70000, 100000, 130000, 160000};
        String[][] tiers = {{"11000.00"}, {"6000.00", "16500.00"}, {"6500.00", "18000.00"}, {"7000.00", "19500.00"},
                {"7500.00", "21000.00"}, {"8000.00", "22500.00", "16500.00"}};
        for (int i = 0; i < totals.length; i++) {
            // One nanoTime id serves as both the year row id and the record id, so each pass gets
            // its own pair.
            String id = "t" + System.nanoTime();
            AppHarness.dao().insert("medicalaid_user_year", Chain.make("id", id).add("user_id", userId).add("total", totals[i]));
            AppHarness.dao().insert("medicalaid", Chain.make("id", id).add("user_id", userId).add("type", 2).add("state_id", 700)
                    .add("total_grant", 5000).add("medicalaid_user_year_id", id));
            String serious = AppHarness.text(admin.post(DETAIL + "exportDoc", "id", id).body());
            for (String tier : tiers[i]) {
                // On failure the message shows the total and the whole rendered text.
                assertTrue(serious.contains(tier), totals[i] + " -> " + serious);
            }
        }
    }

    /**
     * addAndModify inserts when the body has no id and updates when it has one. findAll must show
     * the renamed type and start with code A, pageData filtered on typeCode Z9 must return only
     * this row, and doDelete must remove it.
     */
    @Test
    void diseaseTypesAreListedAddedChangedAndDeleted() throws Exception {
        AppHarness.Client opc = new AppHarness.Client().login("opc");
        String path = "/platform/fw/medicalAid/disease/type/";
        // The lookups by code assume no other Z9 row exists, for example one left by an earlier
        // failed run.
        opc.data(path + "addAndModify", "data", "{\"typeCode\":\"Z9\",\"typeName\":\"测试病\"}");
        Record added = AppHarness.dao().fetch("medicalaid_disease_type", Cnd.where("typeCode", "=", "Z9"));
        opc.data(path + "addAndModify", "data", "{\"id\":\"" + added.getString("id") + "\",\"typeCode\":\"Z9\",\"typeName\":\"改名\"}");
        List<NutMap> all = opc.data(path + "findAll");
        assertTrue(all.stream().anyMatch(m -> "改名".equals(m.getString("typeName"))));
        assertEquals("A", all.get(0).getString("typeCode"));
        Map<String, List<NutMap>> page = opc.data(path + "pageData", "searchName", "typeCode", "searchKeyword", "Z9", "pageNumber", 1, "pageSize", 10);
        assertEquals(List.of(added.getString("id")), AppHarness.ids(page));
        opc.data(path + "doDelete", "id", added.getString("id"));
        assertNull(AppHarness.dao().fetch("medicalaid_disease_type", Cnd.where("typeCode", "=", "Z9")));
    }
}
