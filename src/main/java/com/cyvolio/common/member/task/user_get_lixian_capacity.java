/*
 * Posts the current user's IDs to the VIP server's /lixian path and keeps the total and used
 * values from a successful reply in mCapacity.
 */
package com.cyvolio.common.member.task;

import android.os.Bundle;

import com.cyvolio.common.member.XLOnUserListener;
import com.cyvolio.common.member.XLUserUtil;
import com.cyvolio.common.member.base.AsyncHttpProxy;
import com.cyvolio.common.member.xl_lixian_capacity;

import org.json.JSONObject;

/**
 * 取当前用户的离线下载空间。
 */
public class user_get_lixian_capacity extends UserTask {
	private final xl_lixian_capacity mCapacity = new xl_lixian_capacity();

	public user_get_lixian_capacity(XLUserUtil userUtil) {
		super(userUtil);
	}

	@Override
	public boolean execute() {
		send(AsyncHttpProxy.VIP_SERVER, "/lixian", mUserUtil.getCurrentUser());
		return true;
	}

	@Override
	protected void onReply(int errorCode, JSONObject reply) {
		if (errorCode == 0) {
			// Missing fields read as 0.
			mCapacity.total_capacity = reply.optLong("total");
			mCapacity.used_capacity = reply.optLong("used");
		}
		notifyResult(errorCode);
	}

	@Override
	public boolean fireEvent(XLOnUserListener listen, Bundle bundle) {
		// Listeners get the capacity only on error code 0, and null otherwise.
		return listen.onLixianCatched(bundle.getInt("errorCode"), mUserUtil.getCurrentUser(),
				bundle.getInt("errorCode") == 0 ? mCapacity : null, getUserData());
	}
}
