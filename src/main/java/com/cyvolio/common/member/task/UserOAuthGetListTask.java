/*
 * setAppKey must be called first; execute then posts the key with the current user's IDs to the
 * OAuth server's /list path. On error code 0 the app name, logo and scopes are kept in fields that
 * fireEvent hands to listeners.
 */
package com.cyvolio.common.member.task;

import android.os.Bundle;

import com.cyvolio.common.member.XLOnUserListener;
import com.cyvolio.common.member.XLUserScope;
import com.cyvolio.common.member.XLUserUtil;
import com.cyvolio.common.member.base.AsyncHttpProxy;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedList;
import java.util.List;

/**
 * 取第三方应用的名称、图标和它可申请的授权范围。
 */
public class UserOAuthGetListTask extends UserTask {
	private String mAppKey;
	private String mAppName;
	private String mAppLogo;
	private final List<XLUserScope> mScopeList = new LinkedList<XLUserScope>();

	public UserOAuthGetListTask(XLUserUtil userUtil) {
		super(userUtil);
	}

	public void setAppKey(String appKey) {
		mAppKey = appKey;
	}

	@Override
	public boolean execute() {
		send(AsyncHttpProxy.OAUTH_SERVER, "/list", mUserUtil.getCurrentUser(), "appkey", mAppKey);
		return true;
	}

	@Override
	protected void onReply(int errorCode, JSONObject reply) {
		if (errorCode == 0) {
			// optString gives an empty string when a field is missing.
			mAppName = reply.optString("appname");
			mAppLogo = reply.optString("applogo");
			JSONArray scopes = reply.optJSONArray("scopes");
			// A missing scopes array skips the loop. Otherwise each entry becomes one XLUserScope,
			// added in array order after any entries already in the list.
			for (int i = 0; scopes != null && i < scopes.length(); i++) {
				XLUserScope scope = new XLUserScope();
				scope.scope_id = scopes.optJSONObject(i).optInt("id");
				scope.scope_name = scopes.optJSONObject(i).optString("name");
				mScopeList.add(scope);
			}
		}
		notifyResult(errorCode);
	}

	@Override
	public boolean fireEvent(XLOnUserListener listen, Bundle bundle) {
		return listen.onOAuthListCatched(bundle.getInt("errorCode"), mAppKey, mAppName, mAppLogo, mScopeList,
				getUserData());
	}
}
