/*
 * Posts the current user's IDs to the user server's /userinfo path. On error code 0 it copies the
 * requested keys from the reply into the current user, then notifies listeners.
 */
package com.cyvolio.common.member.task;

import android.os.Bundle;

import com.cyvolio.common.member.XLOnUserListener;
import com.cyvolio.common.member.XLUserInfo;
import com.cyvolio.common.member.XLUserUtil;
import com.cyvolio.common.member.base.AsyncHttpProxy;

import org.json.JSONObject;

import java.util.List;

/**
 * 取当前用户的信息，存入请求的各项。
 */
public class UserGetUserInfoTask extends UserTask {
	/**
	 * Keys to store from the reply and to report to listeners. If putReqInfoKeyList is never
	 * called, this stays null and fillUserInfo stores every key the reply has.
	 */
	private List<XLUserInfo.USERINFOKEY> mReqInfoKeyList;

	public UserGetUserInfoTask(XLUserUtil userUtil) {
		super(userUtil);
	}

	public void putReqInfoKeyList(List<XLUserInfo.USERINFOKEY> reqInfoKeyList) {
		mReqInfoKeyList = reqInfoKeyList;
	}

	@Override
	public boolean execute() {
		send(AsyncHttpProxy.USER_SERVER, "/userinfo", mUserUtil.getCurrentUser());
		return true;
	}

	@Override
	protected void onReply(int errorCode, JSONObject reply) {
		if (errorCode == 0) {
			// A failed request leaves the current user unchanged.
			fillUserInfo(mUserUtil.getCurrentUser(), reply, mReqInfoKeyList);
		}
		notifyResult(errorCode);
	}

	@Override
	public boolean fireEvent(XLOnUserListener listen, Bundle bundle) {
		return listen.onUserInfoCatched(bundle.getInt("errorCode"), mReqInfoKeyList, mUserUtil.getCurrentUser(),
				getUserData());
	}
}
