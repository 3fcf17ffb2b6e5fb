/*
 * Signs an account in through XLUserUtilTestHelper, requiring a result of 0, then stores the login
 * info, the account and the DCDN type in preferences, leaving the signed-in state that other tests
 * need without opening LoginActivity.
 */
package com.cyvolio.miner;

import static org.junit.Assert.assertEquals;

import com.cyvolio.common.member.XLUserUtilTestHelper;
import com.cyvolio.miner.constant.Const;
import com.cyvolio.miner.util.LoginHelper;
import com.cyvolio.miner.util.PreferenceHelper;

/** Signs in against the stand-in and stores what LoginActivity stores. */
public class LoginTestHelper {
    public static void signIn(String account, String password, int dcdnType) throws Exception {
        XLUserUtilTestHelper.init();
        assertEquals(0, XLUserUtilTestHelper.signIn(account, password));
        LoginHelper.getInstance().storeLoginInfo();
        PreferenceHelper prefs = PreferenceHelper.getInstance();
        prefs.setString(Const.USER_ACCOUNT, account);
        prefs.setInt(Const.USER_DCDN_TYPE, dcdnType);
    }
}
