/*
 * Holds the login input set by putUserName, putPassword and putVerifyInfo, all of which must come
 * before execute. On error code 0 the current user is cleared, refilled from the reply and given
 * the account, encrypted password and check number, so a later login can pass those saved values
 * back in.
 */
package com.cyvolio.common.member.task;

import android.os.Bundle;
import android.text.TextUtils;

import com.cyvolio.common.encrypt.MD5;
import com.cyvolio.common.member.XLOnUserListener;
import com.cyvolio.common.member.XLUserInfo;
import com.cyvolio.common.member.XLUserUtil;
import com.cyvolio.common.member.base.AsyncHttpProxy;

import org.json.JSONObject;

/**
 * 账号（或用户ID）和密码登录。密码核对码为空时传入的是明文密码，先加密为md5(md5(密码))并取本机的核对码；
 * 否则传入的是已保存的加密密码和核对码。发给服务器的是md5(加密密码 + 核对码)。
 */
public class UserLoginTask extends UserTask {
	private String mAccount;
	private boolean mIsUserId;
	private String mEncryptedPassword;
	private String mCheckNum;
	private String mVerifyKey;
	private String mVerifyCode;

	public UserLoginTask(XLUserUtil userUtil) {
		super(userUtil);
	}

	/**
	 * bUserID chooses whether the account is sent under the userid key or the account key.
	 */
	public void putUserName(String account, boolean bUserID) {
		mAccount = account;
		mIsUserId = bUserID;
	}

	public void putPassword(String password, String checkNum) {
		if (TextUtils.isEmpty(checkNum)) {
			// The password is hashed twice here, so a saved value passed later together with its
			// check number skips this step.
			mEncryptedPassword = MD5.encrypt(MD5.encrypt(password));
			mCheckNum = mUserUtil.getPasswordCheckNum();
		} else {
			mEncryptedPassword = password;
			mCheckNum = checkNum;
		}
	}

	public void putVerifyInfo(String codeKey, String codeInput) {
		mVerifyKey = codeKey;
		mVerifyCode = codeInput;
	}

	@Override
	public boolean execute() {
		// user is null, so send adds no userid or sessionid and the userid field here is not
		// overwritten. Verify fields that were never set are null, and org.json leaves null-valued
		// keys out.
		send(AsyncHttpProxy.USER_SERVER, "/login", null, mIsUserId ? "userid" : "account", mAccount,
				"password", MD5.encrypt(mEncryptedPassword + mCheckNum), "checknum", mCheckNum,
				"verifykey", mVerifyKey, "verifycode", mVerifyCode);
		return true;
	}

	@Override
	protected void onReply(int errorCode, JSONObject reply) {
		if (errorCode == 0) {
			XLUserInfo user = mUserUtil.getCurrentUser();
			user.clearUserData();
			fillUserInfo(user, reply, null);
			// These three values are stored after fillUserInfo, so they replace any same-named
			// values taken from the reply.
			user.putUserData(XLUserInfo.USERINFOKEY.UserName, mAccount);
			user.putUserData(XLUserInfo.USERINFOKEY.EncryptedPassword, mEncryptedPassword);
			user.putUserData(XLUserInfo.USERINFOKEY.PasswordCheckNum, mCheckNum);
		}
		notifyResult(errorCode);
	}

	@Override
	public boolean fireEvent(XLOnUserListener listen, Bundle bundle) {
		return listen.onUserLogin(bundle.getInt("errorCode"), mUserUtil.getCurrentUser(), getUserData(),
				bundle.getString("errorDesc"));
	}
}
