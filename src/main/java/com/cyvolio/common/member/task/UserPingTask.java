/*
 * Posts the IDs of the user chosen by user() to /ping. In activation mode, a successful reply
 * copies the given user into the current user.
 */
package com.cyvolio.common.member.task;

import android.os.Bundle;

import com.cyvolio.common.member.XLOnUserListener;
import com.cyvolio.common.member.XLUserInfo;
import com.cyvolio.common.member.XLUserUtil;
import com.cyvolio.common.member.base.AsyncHttpProxy;

import org.json.JSONObject;

/**
 * 会话检查，回调onUserActivated。工作类型0为保活（检查当前用户的会话），1为激活（检查给定用户的会话，
 * 有效时它成为当前用户）。错误码：0会话有效，4帐号在其它地方登录（会话已被新的登录结束），
 * 5会话超时，1会话无效，其它为网络失败。
 */
public class UserPingTask extends UserTask {
	private int mWorkType;
	private XLUserInfo mUserObject;

	public UserPingTask(XLUserUtil userUtil) {
		super(userUtil);
	}

	public void putWorkType(int workType) {
		mWorkType = workType;
	}

	public void putUserObject(XLUserInfo userObject) {
		mUserObject = userObject;
	}

	private XLUserInfo user() {
		// Work type 1 with a user object pings that object. Any other case, including type 1
		// without a putUserObject call, pings the current user.
		return mWorkType == 1 && mUserObject != null ? mUserObject : mUserUtil.getCurrentUser();
	}

	@Override
	public boolean execute() {
		send(AsyncHttpProxy.USER_SERVER, "/ping", user());
		return true;
	}

	@Override
	protected void onReply(int errorCode, JSONObject reply) {
		// This is a reference comparison. With type 0, user() is the current user, so nothing is
		// copied; with type 1 and a separate object, success copies that object in.
		if (errorCode == 0 && user() != mUserUtil.getCurrentUser()) {
			mUserUtil.getCurrentUser().copyUserData(mUserObject);
		}
		notifyResult(errorCode);
	}

	@Override
	public boolean fireEvent(XLOnUserListener listen, Bundle bundle) {
		return listen.onUserActivated(bundle.getInt("errorCode"), mUserUtil.getCurrentUser(), getUserData(),
				bundle.getString("errorDesc"));
	}
}
