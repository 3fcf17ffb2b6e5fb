package com.cyvolio.miner.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyvolio.common.member.XLOnUserListener;
import com.cyvolio.common.member.XLUserInfo;
import com.cyvolio.common.member.XLUserInfo.USERINFOKEY;
import com.cyvolio.common.member.XLUserUtil;
import com.cyvolio.common.member.XLUserUtilTestHelper;
import com.cyvolio.miner.constant.Const;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class LoginHelperTest {
    private final PreferenceHelper prefs = PreferenceHelper.getInstance();

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        XLUserUtilTestHelper.init();
    }

    @Test
    public void storedUserSignsInAgainAndLogoutForgetsItAndTellsObservers() throws Exception {
        assertEquals(0, XLUserUtilTestHelper.signIn("blue@example.com", "blue123"));
        XLUserInfo user = XLUserUtil.getInstance().getCurrentUser();
        LoginHelper.getInstance().storeLoginInfo();

        assertEquals("10001", prefs.getString(Const.USER_ID, null));
        assertEquals(user.getStringValue(USERINFOKEY.SessionID), prefs.getString(Const.USER_SESSION_ID, null));
        assertEquals("蓝钻用户", prefs.getString(Const.NICK_NAME, null));
        assertTrue(prefs.getBoolean(Const.USER_AUTO_LOGIN, false));

        // LoginActivity's auto-login hands back what was stored
        final int[] code = { Integer.MIN_VALUE };
        XLUserUtil.getInstance().userLogin("blue@example.com", false,
                prefs.getString(Const.USER_ENCRYTED_PASSWD, null), prefs.getString(Const.PWD_CHECK_NUM, null),
                null, null, new XLOnUserListener() {
                    @Override
                    public boolean onUserLogin(int errorCode, XLUserInfo userinfo, Object userdata, String errorDesc) {
                        code[0] = errorCode;
                        return true;
                    }
                }, null);
        XLUserUtilTestHelper.await(() -> code[0] != Integer.MIN_VALUE);
        assertEquals(0, code[0]);

        final List<Integer> types = new ArrayList<Integer>();
        LoginHelper.LogoutObserver observer = new LoginHelper.LogoutObserver() {
            @Override
            public void OnLogout(int logoutType) {
                types.add(logoutType);
            }
        };
        LoginHelper.getInstance().addLogoutObserver(observer);
        LoginHelper.getInstance().logout(10);
        LoginHelper.getInstance().removeLogoutObserver(observer);

        assertEquals(List.of(10), types);
        assertNull(prefs.getString(Const.USER_SESSION_ID, null));
        assertFalse(prefs.getBoolean(Const.USER_AUTO_LOGIN, true));
    }
}
