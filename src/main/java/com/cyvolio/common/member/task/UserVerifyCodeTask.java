/*
 * Fetches the verify-code image with a plain GET instead of send, because the answer is an image
 * rather than JSON. The key and image type come from response headers, and the body is kept as the
 * image; success requires the VERIFY_KEY cookie.
 */
package com.cyvolio.common.member.task;

import android.os.Bundle;

import com.cyvolio.common.httpclient.BaseHttpClientListener;
import com.cyvolio.common.member.XLOnUserListener;
import com.cyvolio.common.member.XLUserUtil;
import com.cyvolio.common.member3rd.XLKBaseType;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 取验证码图片（XLUserUtil.getVerifyCodeUrl()）。验证KEY来自应答的VERIFY_KEY cookie；
 * 图片类型：1 PNG，2 JPEG，0 其它。
 */
public class UserVerifyCodeTask extends UserTask {
	private String mVerifyKey;
	private int mImageType;
	private byte[] mImage;

	public UserVerifyCodeTask(XLUserUtil userUtil) {
		super(userUtil);
	}

	@Override
	public boolean execute() {
		mUserUtil.getHttpClient().get(mUserUtil.getContext(), mUserUtil.getVerifyCodeUrl(), null,
				new BaseHttpClientListener() {
					@Override
					public void onSuccess(int responseCode, Header[] headers, byte[] binaryData) {
						for (Header h : headers) {
							String value = h.getValue();
							if (h.getName().equalsIgnoreCase("Set-Cookie") && value.startsWith("VERIFY_KEY=")) {
								// Takes the text between the 11-character prefix and the first
								// semicolon; appending a semicolon covers a cookie that has none.
								// Example: VERIFY_KEY=abc; Path=/ gives abc.
								mVerifyKey = value.substring(11, (value + ";").indexOf(';'));
							} else if (h.getName().equalsIgnoreCase("Content-Type")) {
								// startsWith still matches when parameters follow the type, so
								// image/png followed by a charset still gives 1.
								mImageType = value.startsWith("image/png") ? 1 : value.startsWith("image/jpeg") ? 2 : 0;
							}
						}
						mImage = binaryData;
						// Without the cookie, the image is still stored but the result is
						// UNKNOWN_ERROR.
						onReply(mVerifyKey == null ? XLKBaseType.ErrorCode.UNKNOWN_ERROR : 0, null);
					}

					@Override
					public void onFailure(Throwable error, byte[] content) {
						onReply(XLKBaseType.ErrorCode.UNKNOWN_ERROR, null);
					}
				});
		return true;
	}

	@Override
	protected void onReply(int errorCode, JSONObject reply) {
		notifyResult(errorCode);
	}

	@Override
	public boolean fireEvent(XLOnUserListener listen, Bundle bundle) {
		return listen.onUserVerifyCodeUpdated(bundle.getInt("errorCode"), mVerifyKey, mImageType, mImage,
				getUserData());
	}
}
