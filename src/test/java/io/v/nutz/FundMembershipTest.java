/*
 * Follows membership applications through their states over HTTP. An applicant applies with a
 * signature, the union or retirement office reviews, and the foundation gives the final pass that
 * sets aidFundMember. States are read back from aid_fund_member_audit_record: 3000 after a staff
 * user applies, 3010 after a retiree applies, 3020 after either office passes, and 3030 after the
 * foundation passes. Rejections by the union, the retirement office and the foundation give 3015,
 * 3013 and 3025. Some tests skip the apply step by inserting records with record, and batch join
 * is checked against the window in Globals.MyConfig.
 */
package io.v.nutz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.v.nutz.web.commons.base.Globals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.lang.util.NutMap;

class FundMembershipTest {

    @BeforeAll
    static void start() throws Exception {
        AppHarness.start();
    }


    static int state(String recordId) {
        // Reads the current stateId of one record straight from the table.
        return AppHarness.dao().execute(Sqls.fetchInt("SELECT stateId FROM aid_fund_member_audit_record WHERE id = @id").setParam("id", recordId)).getInt();
    }

    static String record(String userId, int state, boolean join) {
        // Inserts a record in any state for union un02, skipping the earlier steps. Passing join
        // false makes it a quit request.
        String id = "r" + System.nanoTime();
        AppHarness.dao().insert("aid_fund_member_audit_record", Chain.make("id", id).add("userId", userId).add("stateId", state)
                .add("isJoin", join).add("unionId", "un02").add("applyTime", new java.util.Date()));
        return id;
    }

    /** Applies as a new user of unit 002001 and gives the user's id and the record's id. */
    static String[] apply() throws Exception {
        // Uses a fresh non-member staff user of unit 002001, so each call makes a new application.
        return apply(AppHarness.newUser("002001", "在职", false));
    }

    /** Applies as the user who signs in with this login name and gives the user's id and the record's id. */
    static String[] apply(String loginname) throws Exception {
        AppHarness.Client applicant = new AppHarness.Client().login(loginname);
        // The apply form fields are copied from getUserInfo so they match the signed-in user.
        Map<String, Object> info = applicant.data("/platform/aid/fund/apply/getUserInfo");
        String userId = (String) info.get("userId");
        applicant.data("/platform/aid/fund/apply/apply", "sign", AppHarness.SIGN, "comeSchoolDate", "2015-09-01", "workDate", "2015-07-01",
                "userName", info.get("userName"), "loginName", info.get("loginName"), "unitId", info.get("unitId"),
                "unitName", info.get("unitName"), "unionId", info.get("unionId"), "unionName", info.get("unionName"));
        // The record is looked up by userId, so this expects the user to have exactly one record.
        String recordId = AppHarness.dao().execute(Sqls.fetchString("SELECT id FROM aid_fund_member_audit_record WHERE userId = @id").setParam("id", userId)).getString();
        return new String[]{userId, recordId};
    }

    @Test
    void aMemberAppliesAndIsPassedByTheUnionAndTheFoundation() throws Exception {
        String userId = AppHarness.newUser("002001", "在职", false);
        AppHarness.Client applicant = new AppHarness.Client().login(userId);
        // A new non-member sees 申请加入.
        assertEquals("申请加入", applicant.<Map<String, Object>>data("/platform/aid/fund/apply/canApply").get("label"));
        assertEquals(userId, applicant.<Map<String, Object>>data("/platform/aid/fund/apply/getUserInfo").get("userId"));

        // Applies as a second new user, and applicant is then signed in again as that user.
        String[] applied = apply();
        applicant = new AppHarness.Client().login(applied[0]);
        assertEquals("待部门工会审核", applicant.<Map<String, Object>>data("/platform/aid/fund/apply/canApply").get("label"));
        // The form's comeSchoolDate must be stored in the user's schoolTime.
        assertEquals("2015-09-01", AppHarness.user(applied[0]).getString("schoolTime"));
        assertEquals("2015-09-01", applicant.<Map<String, Object>>data("/platform/aid/fund/apply/getUserInfo").get("comeSchoolDate"));
        // The record's applySign must hold the id of a stored sys_signature row.
        assertNotNull(AppHarness.dao().fetch("sys_signature", Cnd.where("id", "=",
                AppHarness.dao().fetch("aid_fund_member_audit_record", Cnd.where("id", "=", applied[1])).getString("applySign"))));

        AppHarness.Client union = new AppHarness.Client().login("h06");
        // isAudit true lists the records waiting for this reviewer, and the new record must be on
        // h06's page.
        Map<String, List<NutMap>> page = union.data("/platform/aidfund/sub/pageData", "isAudit", true, "pageSize", 100);
        assertTrue(page.get("list").stream().anyMatch(m -> applied[1].equals(m.getString("id"))));
        union.data("/platform/aidfund/sub/doReview", "id", applied[1], "pass", true, "auditOpinion", "同意", "auditSign", AppHarness.SIGN);
        assertEquals(3020, state(applied[1]));

        // hz makes the foundation pass, after which the user is a member with a join time.
        new AppHarness.Client().login("hz").data("/platform/aidfund/foundation/doReview", "id", applied[1], "pass", true, "auditOpinion", "通过");
        assertEquals(3030, state(applied[1]));
        assertEquals(1, AppHarness.user(applied[0]).getInt("aidFundMember"));
        assertNotNull(AppHarness.user(applied[0]).get("aidFundMemberJoinTime"));
        assertEquals("正式会员", applicant.<Map<String, Object>>data("/platform/aid/fund/apply/canApply").get("label"));

        // A user whose aidFundMember is NULL rather than 0 must still apply as a join, with isJoin
        // 1.
        String unset = AppHarness.newUser("002001", "在职", false);
        AppHarness.dao().update("user", Chain.make("aidFundMember", null), Cnd.where("id", "=", unset));
        assertEquals(1, AppHarness.dao().fetch("aid_fund_member_audit_record", Cnd.where("id", "=", apply(unset)[1])).getInt("isJoin"));
    }

    @Test
    void eachReviewRejectsOrPassesToItsState() throws Exception {
        AppHarness.Client union = new AppHarness.Client().login("h06");
        String[] rejected = apply();
        assertEquals(3000, state(rejected[1]));
        // A union rejection gives 3015, and the applicant may apply again.
        union.data("/platform/aidfund/sub/doReview", "id", rejected[1], "pass", false, "auditOpinion", "不同意");
        assertEquals(3015, state(rejected[1]));
        AppHarness.Client applicant = new AppHarness.Client().login(rejected[0]);
        assertEquals("申请加入", applicant.<Map<String, Object>>data("/platform/aid/fund/apply/canApply").get("label"));
        List<NutMap> records = applicant.data("/platform/aid/fund/common/appRecords", "userId", rejected[0]);
        assertEquals("部门工会未通过", records.get(0).getString("stateName"));

        AppHarness.Client retirement = new AppHarness.Client().login("ltxgbc");
        // r5002 is an existing user, and a new retiree of unit 005001 gives a second record for
        // the retirement office.
        String pass = apply("r5002")[1], reject = apply(AppHarness.newUser("005001", "退休", false))[1];
        assertEquals(3010, state(pass));
        Map<String, List<NutMap>> page = retirement.data("/platform/aidfund/retirement/pageData", "isAudit", true, "pageSize", 100);
        assertTrue(page.get("list").stream().anyMatch(m -> pass.equals(m.getString("id"))));
        List<NutMap> agenda = retirement.data("/platform/aid/fund/agent/getAgenda");
        // At least the two new records must be waiting in the first item of the retirement agenda.
        assertTrue(agenda.get(0).getInt("number") >= 2, agenda.toString());
        retirement.data("/platform/aidfund/retirement/doReview", "id", pass, "pass", true);
        retirement.data("/platform/aidfund/retirement/doReview", "id", reject, "pass", false);
        assertEquals(3020, state(pass));
        assertEquals(3013, state(reject));
        // Filtering by an old apply year must leave the rejected record out.
        assertFalse(AppHarness.ids(retirement.data("/platform/aidfund/retirement/pageData", "applyYear", 2000, "pageSize", 100)).contains(reject));

        AppHarness.Client foundation = new AppHarness.Client().login("hz");
        // A record put straight into 3020 for a non-member lets the foundation reject it without
        // the earlier steps.
        String outsider = AppHarness.newUser("002001", "在职", false), refused = record(outsider, 3020, true);
        foundation.data("/platform/aidfund/foundation/doReview", "id", refused, "pass", false);
        assertEquals(3025, state(refused));
        assertFalse(AppHarness.ids(foundation.data("/platform/aidfund/foundation/pageData", "applyYear", 2000, "pageSize", 100)).contains(refused));
        assertEquals(0, AppHarness.user(outsider).getInt("aidFundMember"));
    }

    @Test
    void theFoundationEndsTheMembershipOfAQuitAndApprovesSeveralAtOnce() throws Exception {
        String member = AppHarness.newUser("002001", "在职", true);
        // A quit request at the foundation step. Passing it must clear the membership and stamp
        // aidFundMemberQuitTime.
        String quit = record(member, 3020, false);
        AppHarness.Client foundation = new AppHarness.Client().login("hz");
        foundation.data("/platform/aidfund/foundation/doReview", "id", quit, "pass", true);
        assertEquals(0, AppHarness.user(member).getInt("aidFundMember"));
        assertNotNull(AppHarness.user(member).get("aidFundMemberQuitTime"));

        String a = AppHarness.newUser("002001", "在职", false), b = AppHarness.newUser("002001", "在职", false);
        String ra = record(a, 3020, true), rb = record(b, 3020, true);
        // doSubmits passes several records at once, with id repeated in the form for each record.
        foundation.data("/platform/aidfund/foundation/doSubmits", "id", new Object[]{ra, rb}, "auditOpinion", "同意", "auditSign", AppHarness.SIGN);
        assertEquals(3030, state(ra));
        assertEquals(1, AppHarness.user(b).getInt("aidFundMember"));

        // The foundation's member export must list both new members.
        String text = AppHarness.text(foundation.post("/platform/aidfund/foundation/exportMember").body());
        assertTrue(text.contains(a) && text.contains(b), text);
    }

    @Test
    void onlyAStepsReviewersPassItAndOnlyTheMemberAndTheOfficeSeeItsRecords() throws Exception {
        String[] applied = apply();
        AppHarness.Client staff = new AppHarness.Client().login("t1001");
        // t1001 must be redirected on every review, list and batch action. The checks below
        // confirm the record stays at 3000, no other record exists and no membership was set.
        for (String action : new String[]{"sub/doReview", "retirement/doReview", "retirement/pageData", "foundation/doReview", "foundation/doSubmits", "batchjoin/BatchSettings"}) {
            assertEquals(302, staff.post("/platform/aidfund/" + action, "id", applied[1], "pass", true, "userId", applied[0]).statusCode(), action);
        }
        // gh01 reaches the action but is refused, with a message that only its own union's
        // applications can be reviewed.
        assertEquals("只能审核本分工会的申请", new AppHarness.Client().login("gh01").call("/platform/aidfund/sub/doReview", "id", applied[1], "pass", true).getString("msg"));
        assertEquals(3000, state(applied[1]));
        assertEquals(1, AppHarness.dao().count("aid_fund_member_audit_record", Cnd.where("userId", "=", applied[0])));
        assertEquals(0, AppHarness.user(applied[0]).getInt("aidFundMember"));

        // Every detail action must refuse t1001 with the same message, and exportApply must answer
        // 403.
        for (String action : new String[]{"findOneUser", "appRecords", "getPayRecords", "findOne", "findChangeApplyInfo"}) {
            assertEquals("无权查看该会员的信息", staff.call("/platform/aid/fund/common/" + action, "userId", applied[0], "id", applied[1]).getString("msg"), action);
        }
        assertEquals(403, staff.post("/platform/aid/fund/common/exportApply", "id", applied[1]).statusCode());
    }

    @Test
    void batchJoinWorksInsideTheWindowAndIsRefusedOutsideIt() throws Exception {
        // The retirement office's batchjoin page must list the new retiree but not the staff user.
        String retired = AppHarness.newUser("005001", "退休", false), staff = AppHarness.newUser("002001", "在职", false);
        AppHarness.Client retirement = new AppHarness.Client().login("ltxgbc");
        Map<String, List<NutMap>> page = retirement.data("/platform/aidfund/batchjoin/pageData", "pageSize", 1000);
        assertTrue(page.get("list").stream().anyMatch(m -> retired.equals(m.getString("id"))));
        assertTrue(page.get("list").stream().noneMatch(m -> staff.equals(m.getString("id"))));

        // A batch join by the retirement office only creates a 3020 record and does not yet make a
        // member. A batch join by the foundation makes the user a member at once.
        retirement.data("/platform/aidfund/batchjoin/BatchSettings", "userId", retired);
        assertEquals(3020, AppHarness.dao().fetch("aid_fund_member_audit_record", Cnd.where("userId", "=", retired)).getInt("stateId"));
        assertEquals(0, AppHarness.user(retired).getInt("aidFundMember"));

        AppHarness.Client foundation = new AppHarness.Client().login("hz");
        foundation.data("/platform/aidfund/batchjoin/BatchSettings", "userId", staff);
        assertEquals(1, AppHarness.user(staff).getInt("aidFundMember"));

        String late = AppHarness.newUser("002001", "在职", false);
        // Sets the application window to start 12-31 and end 01-01, under which the action is
        // expected to refuse. put returns the old values so finally can restore them, because the
        // running app shares Globals.MyConfig.
        Object start = Globals.MyConfig.put("aidfund.apply.start", "12-31"), end = Globals.MyConfig.put("aidfund.apply.end", "01-01");
        try {
            NutMap refused = foundation.call("/platform/aidfund/batchjoin/BatchSettings", "userId", late);
            assertEquals("不在申请时间范围内！", refused.getString("msg"));
            assertEquals(0, AppHarness.user(late).getInt("aidFundMember"));
        } finally {
            Globals.MyConfig.put("aidfund.apply.start", start);
            Globals.MyConfig.put("aidfund.apply.end", end);
        }
    }

    @Test
    void changeRecordsListTheRecordsTheUserMade() throws Exception {
        String[] applied = apply();
        AppHarness.Client applicant = new AppHarness.Client().login(applied[0]);
        // The applicant's own page must list only their single record.
        Map<String, List<NutMap>> mine = applicant.data("/platform/aidfund/changeRecord/pageData");
        assertEquals(List.of(applied[1]), mine.get("list").stream().map(m -> m.getString("id")).toList());
        // Adds a second record for the user. admin's page spans all users, so its total must be
        // above one.
        record(applied[0], 3030, false);
        Map<String, Object> all = new AppHarness.Client().login("admin").data("/platform/aidfund/changeRecord/pageData");
        assertTrue(((Number) all.get("totalCount")).intValue() > 1);
    }

    @Test
    void memberDetailAndTheApplicationFormShowTheRecordAndItsAudits() throws Exception {
        String[] applied = apply();
        AppHarness.Client admin = new AppHarness.Client().login("admin");
        // admin passes both the union step and the foundation step with opinions, which
        // findChangeApplyInfo returns as unionAudit and fundAudit.
        admin.data("/platform/aidfund/sub/doReview", "id", applied[1], "pass", true, "auditOpinion", "部门同意", "auditSign", AppHarness.SIGN);
        admin.data("/platform/aidfund/foundation/doReview", "id", applied[1], "pass", true, "auditOpinion", "基金会同意", "auditSign", AppHarness.SIGN);

        assertEquals(applied[0], admin.<Map<String, Object>>data("/platform/aid/fund/common/findOneUser", "userId", applied[0]).get("loginname"));
        assertEquals("审核通过", admin.<Map<String, Object>>data("/platform/aid/fund/common/findOne", "id", applied[1]).get("stateName"));
        NutMap info = NutMap.WRAP(admin.<Map<String, Object>>data("/platform/aid/fund/common/findChangeApplyInfo", "id", applied[1]));
        assertEquals("部门同意", info.getAs("unionAudit", NutMap.class).getString("auditOpinion"));
        assertEquals("基金会同意", info.getAs("fundAudit", NutMap.class).getString("auditOpinion"));
        // Adds one pay row for this user, so getPayRecords must return exactly one.
        AppHarness.dao().insert("aid_fund_member_pay", Chain.make("id", "p" + System.nanoTime()).add("userId", applied[0]).add("year", 2026).add("money", 20).add("payed", false));
        assertEquals(1, admin.<List<?>>data("/platform/aid/fund/common/getPayRecords", "userId", applied[0]).size());

        // The exported application form must carry the id, both opinions and the school date.
        String form = AppHarness.text(admin.post("/platform/aid/fund/common/exportApply", "id", applied[1]).body());
        assertTrue(form.contains(applied[0]) && form.contains("部门同意") && form.contains("基金会同意") && form.contains("2015-09-01"), form);
    }
}
