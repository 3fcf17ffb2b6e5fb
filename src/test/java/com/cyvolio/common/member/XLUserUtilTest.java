/*
 * Robolectric tests for XLUserUtil's member requests against a test HTTP service started in setUp.
 * XLUserUtilTestHelper.init() resets the shared singleton before each test. Each request answers
 * through an XLOnUserListener callback, so each test issues a call and then waits in
 * Recorder.await(). That wait runs the main looper until the callback has set an error code. Only
 * then does the test check the code, the callback's data and the current user that the call filled
 * in.
 */
package com.cyvolio.common.member;

import static com.cyvolio.common.member.XLUserUtilTestHelper.await;
import static com.cyvolio.common.member.XLUserUtilTestHelper.signIn;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.cyvolio.common.encrypt.MD5;
import com.cyvolio.common.member.XLUserInfo.USERINFOKEY;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class XLUserUtilTest {
    /**
     * The same XLUserUtil singleton in every test, reset by the helper in setUp.
     */
    private XLUserUtil util;

    /** Keeps the error code and data of the last callback. */
    static class Recorder extends XLOnUserListener {
        /**
         * Integer.MIN_VALUE means "no callback yet", since real codes include 0 and negatives such
         * as -418.
         */
        int code = Integer.MIN_VALUE;
        /**
         * The arguments each override chooses to keep, in its order, so data[0] is a different
         * kind of value in different callbacks.
         */
        Object[] data;

        /**
         * Shared by every override; each one reports the callback as handled by returning true.
         */
        boolean got(int errorCode, Object... values) {
            code = errorCode;
            data = values;
            return true;
        }

        void await() throws InterruptedException {
            // Waits on this instance only, so using a new Recorder per request keeps an earlier
            // reply from ending a later wait.
            XLUserUtilTestHelper.await(() -> code != Integer.MIN_VALUE);
        }

        @Override
        public boolean onUserLogin(int errorCode, XLUserInfo userinfo, Object userdata, String errorDesc) {
            // data[1] is the userdata passed with the request, which the login test checks.
            return got(errorCode, userinfo, userdata, errorDesc);
        }

        @Override
        public boolean onUserSessionidLogin(int errorCode, String errorDesc, XLUserInfo userinfo, Object userdata) {
            return got(errorCode, userinfo);
        }

        @Override
        public boolean onUserLogout(int errorCode, XLUserInfo userinfo, Object userdata) {
            return got(errorCode, userinfo);
        }

        @Override
        public boolean onUserInfoCatched(int errorCode, List<USERINFOKEY> keys, XLUserInfo user, Object userdata) {
            return got(errorCode, user);
        }

        @Override
        public boolean onUserVerifyCodeUpdated(int errorCode, String key, int type, byte[] image, Object userdata) {
            // Keeps key, type and image bytes as data[0..2], read by verifyCodeImage.
            return got(errorCode, key, type, image);
        }

        @Override
        public boolean onUserActivated(int errorCode, XLUserInfo user, Object userdata, String errorDesc) {
            return got(errorCode, user);
        }

        @Override
        public boolean onHighSpeedCatched(int errorCode, XLUserInfo user, xl_hspeed_capacity hcap, Object userdata) {
            return got(errorCode, hcap);
        }

        @Override
        public boolean onLixianCatched(int errorCode, XLUserInfo user, xl_lixian_capacity lcap, Object userdata) {
            return got(errorCode, lcap);
        }

        @Override
        public boolean onOAuthListCatched(int errorCode, String appkey, String appname, String applogo,
                List<XLUserScope> scopeList, Object userdata) {
            // Keeps only the app name and scope list, as data[0] and data[1].
            return got(errorCode, appname, scopeList);
        }

        @Override
        public boolean onOAuthCatched(int errorCode, String appkey, XLOAuthInfo oauthinfo, Object userdata) {
            return got(errorCode, oauthinfo);
        }
    }

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        util = XLUserUtilTestHelper.init();
    }

    @Test
    public void signInFillsTheUserAndItsStoredPasswordSignsInAgain() throws Exception {
        // Attached globally, it receives the login result as well, checked through global.code
        // below.
        Recorder global = new Recorder();
        util.attachListener(global);
        try {
            Recorder login = new Recorder();
            // Plain password with empty check number and verify-code fields; "mine" is the
            // userdata that comes back in the callback.
            util.userLogin("blue@example.com", false, "blue123", "", "", "", login, "mine");
            login.await();
            assertEquals(0, login.code);
            assertEquals("mine", login.data[1]);
            XLUserInfo user = util.getCurrentUser();
            assertEquals(10001, user.getIntValue(USERINFOKEY.UserID));
            assertEquals("蓝钻用户", user.getStringValue(USERINFOKEY.NickName));
            assertEquals("blue@example.com", user.getStringValue(USERINFOKEY.Account));
            assertEquals("http://downloads.example/avatar/10001.png", user.getStringValue(USERINFOKEY.ImgURL));
            // The stored password is MD5 applied twice to the plain one.
            assertEquals(MD5.encrypt(MD5.encrypt("blue123")), user.getStringValue(USERINFOKEY.EncryptedPassword));
            assertEquals(util.getPasswordCheckNum(), user.getStringValue(USERINFOKEY.PasswordCheckNum));
            String firstSession = user.getStringValue(USERINFOKEY.SessionID);
            assertTrue(user.userIsLogined());
            assertEquals(0, global.code);

            Recorder again = new Recorder();
            // Signs in with the stored hash plus its check number instead of the plain password;
            // this must yield a new session id.
            util.userLogin("blue@example.com", false, user.getStringValue(USERINFOKEY.EncryptedPassword),
                    user.getStringValue(USERINFOKEY.PasswordCheckNum), null, null, again, null);
            again.await();
            assertEquals(0, again.code);
            assertNotEquals(firstSession, util.getCurrentUser().getStringValue(USERINFOKEY.SessionID));
        } finally {
            util.detachListener(global);
        }
    }

    @Test
    public void sessionIdSignInUserInfoActivationAndLogout() throws Exception {
        assertEquals(0, signIn("red@example.com", "red123"));
        String session = util.getCurrentUser().getStringValue(USERINFOKEY.SessionID);
        // Clears the local user so the next sign-in can rely only on the saved session id.
        util.getCurrentUser().clearUserData();
        Recorder bySession = new Recorder();
        util.userLoginWithSessionid(10002, session, 0, 0, bySession, null);
        bySession.await();
        assertEquals(0, bySession.code);
        assertEquals("红钻用户", util.getCurrentUser().getStringValue(USERINFOKEY.NickName));
        assertEquals(session, util.getCurrentUser().getStringValue(USERINFOKEY.SessionID));
        Recorder bad = new Recorder();
        // A session the server does not know fails with code 1.
        util.userLoginWithSessionid(10002, "NOSUCHSESSION", 0, 0, bad, null);
        bad.await();
        assertEquals(1, bad.code);

        // Blanks ImgURL so the check below shows that getUserInfo fetched it again.
        util.getCurrentUser().putUserData(USERINFOKEY.ImgURL, "");
        Recorder info = new Recorder();
        util.getUserInfo(Collections.singletonList(USERINFOKEY.ImgURL), info, null);
        info.await();
        assertEquals(0, info.code);
        assertEquals("http://downloads.example/avatar/10002.png",
                util.getCurrentUser().getStringValue(USERINFOKEY.ImgURL));

        // Copies the signed-in data aside and clears the current user; activateUser must then
        // restore it, session id included.
        XLUserInfo signedIn = new XLUserInfo();
        signedIn.copyUserData(util.getCurrentUser());
        util.getCurrentUser().clearUserData();
        Recorder activate = new Recorder();
        util.activateUser(signedIn, activate, null);
        activate.await();
        assertEquals(0, activate.code);
        assertEquals(session, util.getCurrentUser().getStringValue(USERINFOKEY.SessionID));

        Recorder logout = new Recorder();
        util.userLogout(logout, null);
        logout.await();
        assertEquals(0, logout.code);
        assertFalse(util.getCurrentUser().userIsLogined());
        Recorder ended = new Recorder();
        // Logout ended the session on the server too, so signing in with it now fails like an
        // unknown one.
        util.userLoginWithSessionid(10002, session, 0, 0, ended, null);
        ended.await();
        assertEquals(1, ended.code);
    }

    @Test
    public void verifyCodeImage() throws Exception {
        Recorder code = new Recorder();
        util.getVerifyCode(code, null);
        code.await();
        assertEquals(0, code.code);
        // data[0] is the 32-character key and data[1] the type; the image in data[2] is checked by
        // its first four bytes, the PNG signature.
        assertEquals(32, ((String) code.data[0]).length());
        assertEquals(1, code.data[1]);
        byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
        assertArrayEquals(png, Arrays.copyOf((byte[]) code.data[2], 4));

        String url = util.getVerifyCodeUrl();
        // Points the verify-code request at an address that gives no image; the finally puts the
        // old URL back because later tests share the singleton.
        util.putVerifyCodeUrl("http://captcha.example/none");
        try {
            Recorder failed = new Recorder();
            util.getVerifyCode(failed, null);
            failed.await();
            assertEquals(-418, failed.code);
        } finally {
            util.putVerifyCodeUrl(url);
        }
    }

    @Test
    public void capacities() throws Exception {
        // Signs in first so the capacity requests run for this account.
        assertEquals(0, signIn("blue@example.com", "blue123"));
        Recorder hspeed = new Recorder();
        util.getHighSpeedCapacity(hspeed, null);
        hspeed.await();
        assertEquals(0, hspeed.code);
        // data[0] is the capacity object the callback received.
        assertEquals(10737418240L, ((xl_hspeed_capacity) hspeed.data[0]).total_capacity);
        assertEquals(1073741824L, ((xl_hspeed_capacity) hspeed.data[0]).used_capacity);
        Recorder lixian = new Recorder();
        util.getLixianCapacity(lixian, null);
        lixian.await();
        assertEquals(0, lixian.code);
        assertEquals(32212254720L, ((xl_lixian_capacity) lixian.data[0]).total_capacity);
        assertEquals(5368709120L, ((xl_lixian_capacity) lixian.data[0]).used_capacity);
    }

    @Test
    public void thirdPartyAppScopesAreListed() throws Exception {
        assertEquals(0, signIn("red@example.com", "red123"));

        Recorder list = new Recorder();
        // Asks for the scopes of the app key red-app; the callback gives its name and scope list.
        util.X3rdGetOAuthList(list, "red-app", null);
        list.await();
        assertEquals(0, list.code);
        assertEquals("红钻助手", list.data[0]);
        List<?> scopes = (List<?>) list.data[1];
        assertEquals(2, scopes.size());
        assertEquals("获取昵称和头像", ((XLUserScope) scopes.get(0)).scope_name);
        Recorder unknown = new Recorder();
        util.X3rdGetOAuthList(unknown, "no-app", null);
        unknown.await();
        // An app key the server does not know fails with 0x406.
        assertEquals(0x406, unknown.code);

        // This call returns its code directly instead of through a callback.
        assertEquals(1029, util.X3rdRespToRemoteApplication("red-app"));
    }
}
