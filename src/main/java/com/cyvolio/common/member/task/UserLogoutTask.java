/*
 * Posts the current user's IDs to /logout and clears the local user data once a reply or failure
 * comes back.
 */
package com.cyvolio.common.member.task;

import android.os.Bundle;

import com.cyvolio.common.member.XLOnUserListener;
import com.cyvolio.common.member.XLUserUtil;
import com.cyvolio.common.member.base.AsyncHttpProxy;

import org.json.JSONObject;

/**
 * 登出：服务器结束当前会话，本地清除用户信息。
 */
public class UserLogoutTask extends UserTask {
	public UserLogoutTask(XLUserUtil userUtil) {
		super(userUtil);
	}

	@Override
	public boolean execute() {
		send(AsyncHttpProxy.USER_SERVER, "/logout", mUserUtil.getCurrentUser());
		return true;
	}

	@Override
	protected void onReply(int errorCode, JSONObject reply) {
		// Cleared on every outcome, including network failure, so the client is logged out locally
		// either way.
		mUserUtil.getCurrentUser().clearUserData();
		notifyResult(errorCode);
	}

	@Override
	public boolean fireEvent(XLOnUserListener listen, Bundle bundle) {
		return listen.onUserLogout(bundle.getInt("errorCode"), mUserUtil.getCurrentUser(), getUserData());
	}
}
