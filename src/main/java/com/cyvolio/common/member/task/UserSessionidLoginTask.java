/*
 * Logs in with the user ID and session ID given to putLoginData, which must run before execute. On
 * error code 0 the current user is cleared and refilled with every key from the reply's userinfo.
 */
package com.cyvolio.common.member.task;

import android.os.Bundle;

import com.cyvolio.common.member.XLOnUserListener;
import com.cyvolio.common.member.XLUserInfo;
import com.cyvolio.common.member.XLUserUtil;
import com.cyvolio.common.member.base.AsyncHttpProxy;

import org.json.JSONObject;

/**
 * 用已有的会话ID登录（会话可来自其它业务）。
 */
public class UserSessionidLoginTask extends UserTask {
	/**
	 * A separate holder, so send reads userid and sessionid from the given session instead of from
	 * the current user.
	 */
	private final XLUserInfo mSession = new XLUserInfo();
	private int mSessionFromBusinessType;
	private int mSessionType;

	public UserSessionidLoginTask(XLUserUtil userUtil) {
		super(userUtil);
	}

	public void putLoginData(int userid, String sessionid, int sessionfromBusinesstype, int sessiontype) {
		mSession.putUserData(XLUserInfo.USERINFOKEY.UserID, userid);
		mSession.putUserData(XLUserInfo.USERINFOKEY.SessionID, sessionid);
		mSessionFromBusinessType = sessionfromBusinesstype;
		mSessionType = sessiontype;
	}

	@Override
	public boolean execute() {
		send(AsyncHttpProxy.USER_SERVER, "/sessionlogin", mSession,
				"sessionfrombusinesstype", mSessionFromBusinessType, "sessiontype", mSessionType);
		return true;
	}

	@Override
	protected void onReply(int errorCode, JSONObject reply) {
		if (errorCode == 0) {
			XLUserInfo user = mUserUtil.getCurrentUser();
			user.clearUserData();
			// The session object itself is not copied; only the reply's values end up in the
			// current user.
			fillUserInfo(user, reply, null);
		}
		notifyResult(errorCode);
	}

	@Override
	public boolean fireEvent(XLOnUserListener listen, Bundle bundle) {
		return listen.onUserSessionidLogin(bundle.getInt("errorCode"), bundle.getString("errorDesc"),
				mUserUtil.getCurrentUser(), getUserData());
	}
}
