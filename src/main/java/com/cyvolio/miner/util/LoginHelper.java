package com.cyvolio.miner.util;

import com.cyvolio.common.member.XLOnUserListener;
import com.cyvolio.common.member.XLUserInfo;
import com.cyvolio.common.member.XLUserUtil;
import com.cyvolio.miner.constant.Const;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the signed-in user in the preferences and signs out, telling every LogoutObserver why:
 * 10 the user signed out, 11 the account signed in elsewhere, 12 the session expired.
 */
public class LoginHelper {
    public static final int LOGOUT_KICKOUT = 11;
    public static final int LOGOUT_TIMEOUT = 12;

    public interface LogoutObserver {
        void OnLogout(int logoutType);
    }

    private static final LoginHelper mInstance = new LoginHelper();
    private final List<LogoutObserver> mObservers = new ArrayList<LogoutObserver>();

    public static LoginHelper getInstance() {
        return mInstance;
    }

    /**
     * A duplicate is ignored, so each observer hears a logout once.
     */
    public synchronized void addLogoutObserver(LogoutObserver observer) {
        if (!mObservers.contains(observer)) {
            mObservers.add(observer);
        }
    }

    public synchronized void removeLogoutObserver(LogoutObserver observer) {
        mObservers.remove(observer);
    }

    /**
     * Saves the user the SDK has just signed in, turns auto-login on, and from now on hears the
     * keep-alive's results.
     */
    public void storeLoginInfo() {
        // Detaching first keeps repeated sign-ins from attaching the listener a second time.
        XLUserUtil.getInstance().detachListener(mKeepAliveListener);
        XLUserUtil.getInstance().attachListener(mKeepAliveListener);
        // Call only after the SDK reports a successful sign-in. Every value stored below is read
        // from its current user.
        XLUserInfo user = XLUserUtil.getInstance().getCurrentUser();
        PreferenceHelper prefs = PreferenceHelper.getInstance();
        prefs.setString(Const.USER_ID, user.getStringValue(XLUserInfo.USERINFOKEY.UserID));
        prefs.setString(Const.USER_SESSION_ID, user.getStringValue(XLUserInfo.USERINFOKEY.SessionID));
        prefs.setString(Const.NICK_NAME, user.getStringValue(XLUserInfo.USERINFOKEY.NickName));
        prefs.setString(Const.USER_ENCRYTED_PASSWD,
                user.getStringValue(XLUserInfo.USERINFOKEY.EncryptedPassword));
        prefs.setString(Const.PWD_CHECK_NUM,
                user.getStringValue(XLUserInfo.USERINFOKEY.PasswordCheckNum));
        prefs.setBoolean(Const.USER_AUTO_LOGIN, true);
    }

    /** Signs out through the SDK, forgets the session and tells the observers. */
    public void logout(int logoutType) {
        // Keep-alive stops first, so its results for the session being ended don't start another
        // logout.
        XLUserUtil.getInstance().setKeepAlive(false, 0);
        XLUserUtil.getInstance().userLogout(null, null);
        // Only the session is dropped. The user id, nick name and stored password stay in the
        // preferences. With auto-login off, the next start asks for a sign-in.
        PreferenceHelper.getInstance().setString(Const.USER_SESSION_ID, null);
        PreferenceHelper.getInstance().setBoolean(Const.USER_AUTO_LOGIN, false);
        // The next account finds its own dcdn type.
        PreferenceHelper.getInstance().setInt(Const.USER_DCDN_TYPE, Const.DCDN_TYPE_UNKNOWN);
        List<LogoutObserver> observers;
        // Observers are called on a copy, outside the lock. That lets an observer remove itself
        // inside OnLogout without a ConcurrentModificationException.
        synchronized (this) {
            observers = new ArrayList<LogoutObserver>(mObservers);
        }
        for (LogoutObserver observer : observers) {
            observer.OnLogout(logoutType);
        }
    }

    /**
     * The keep-alive's results (UserPingTask): 4 the account signed in elsewhere, 5 the session
     * expired; either signs the app out.
     */
    private final XLOnUserListener mKeepAliveListener = new XLOnUserListener() {
        @Override
        public boolean onUserActivated(int errorCode, XLUserInfo user, Object userdata, String errorDesc) {
            // Only codes 4 and 5 sign out; every other result is ignored.
            if (errorCode == 4) {
                logout(LOGOUT_KICKOUT);
            } else if (errorCode == 5) {
                logout(LOGOUT_TIMEOUT);
            }
            return true;
        }
    };
}
