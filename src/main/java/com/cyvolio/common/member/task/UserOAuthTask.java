/*
 * Posts the app key and chosen scope IDs, set beforehand by setAppKey and setScopeList, to the
 * OAuth server's /authorize path. On error code 0 the reply's token data becomes mOAuthInfo. In
 * either case the result is recorded in the pending app request for that key, if one exists,
 * before listeners are notified.
 */
package com.cyvolio.common.member.task;

import android.os.Bundle;

import com.cyvolio.common.member.XLAppReq;
import com.cyvolio.common.member.XLOAuthInfo;
import com.cyvolio.common.member.XLOnUserListener;
import com.cyvolio.common.member.XLUserUtil;
import com.cyvolio.common.member.base.AsyncHttpProxy;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * 当前用户授权第三方应用所选的范围，取得令牌。应用经X3rdInitLoginEnv发来请求时，结果记入该请求，
 * 由X3rdRespToRemoteApplication回复应用。
 */
public class UserOAuthTask extends UserTask {
	private String mAppKey;
	private List<Integer> mScopeList;
	private XLOAuthInfo mOAuthInfo;

	public UserOAuthTask(XLUserUtil userUtil) {
		super(userUtil);
	}

	public void setAppKey(String appKey) {
		mAppKey = appKey;
	}

	public void setScopeList(List<Integer> scopeList) {
		mScopeList = scopeList;
	}

	@Override
	public boolean execute() {
		send(AsyncHttpProxy.OAUTH_SERVER, "/authorize", mUserUtil.getCurrentUser(), "appkey", mAppKey,
				"scope", new JSONArray(mScopeList));
		return true;
	}

	@Override
	protected void onReply(int errorCode, JSONObject reply) {
		if (errorCode == 0) {
			mOAuthInfo = new XLOAuthInfo();
			mOAuthInfo.oau_token = reply.optString("token");
			// Missing fields give 0 or an empty string.
			mOAuthInfo.oau_expires = reply.optLong("expires");
			mOAuthInfo.oau_message = reply.optString("message");
		}
		// Also runs on failure, so the app request receives the error code; app_oau then holds
		// mOAuthInfo as it stands, which is null unless an earlier reply set it.
		XLAppReq req = mUserUtil.X3rdGetAppReq(mAppKey);
		if (req != null) {
			req.app_error = errorCode;
			req.app_oau = mOAuthInfo;
		}
		notifyResult(errorCode);
	}

	@Override
	public boolean fireEvent(XLOnUserListener listen, Bundle bundle) {
		return listen.onOAuthCatched(bundle.getInt("errorCode"), mAppKey, mOAuthInfo, getUserData());
	}
}
