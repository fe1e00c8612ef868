/*
 * Checks sign-in and page access over HTTP. An anonymous session can load the root but is
 * redirected from the dashboard data. A wrong password returns code 1 and the session stays
 * redirected. Admin gets a member count equal to the user table's aidFundMember rows. A signed-in
 * account without a page's permission is redirected from that page.
 */
package io.v.nutz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.nutz.lang.util.NutMap;

class SignInTest {

    @BeforeAll
    static void start() throws Exception {
        AppHarness.start();
    }

    @Test
    void rightPasswordGetsInWrongPasswordAndNoSignInAreRefused() throws Exception {
        AppHarness.Client anonymous = new AppHarness.Client();
        assertEquals(200, anonymous.post("/").statusCode());
        HttpResponse<byte[]> refused = anonymous.post("/platform/aid/dashboard/getAidFundMember");
        assertEquals(302, refused.statusCode());

        // The failed login leaves the session anonymous, as the following 302 shows.
        NutMap wrong = anonymous.call("/platform/login/doLogin", "loginname", "admin", "password", "wrong");
        assertEquals(1, wrong.getInt("code"));
        assertEquals(302, anonymous.post("/platform/aid/dashboard/getAidFundMember").statusCode());

        AppHarness.Client admin = new AppHarness.Client().login("admin");
        // The count must be above zero so that the equality check below means something.
        int members = AppHarness.dao().count("user", org.nutz.dao.Cnd.where("aidFundMember", "=", 1));
        assertTrue(members > 0);
        assertEquals(members, ((Number) admin.data("/platform/aid/dashboard/getAidFundMember")).intValue());
        assertEquals(200, admin.post("/platform/aid/dashboard").statusCode());
    }

    @Test
    void aSignedInUserWithoutThePermissionIsRefusedThePage() throws Exception {
        AppHarness.Client staff = new AppHarness.Client().login("t1003");
        assertEquals(200, staff.post("/platform/aid/fund/apply").statusCode());
        assertEquals(302, staff.post("/platform/aidfund/foundation").statusCode());
    }
}
