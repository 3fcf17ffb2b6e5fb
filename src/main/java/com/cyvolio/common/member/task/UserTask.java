/*
 * Base class for user-service requests. A subclass fills its inputs, and its execute calls send,
 * which posts JSON through XLUserUtil's HTTP client. The reply's errorCode and body reach the
 * subclass's onReply, which updates state and calls notifyResult. notifyResult passes the task and
 * a bundle to XLUserUtil.notifyListener, and fireListener walks the task's own listeners through
 * the subclass's fireEvent.
 */
package com.cyvolio.common.member.task;

import android.os.Bundle;

import com.cyvolio.common.httpclient.BaseHttpClientListener;
import com.cyvolio.common.member.XLOnUserListener;
import com.cyvolio.common.member.XLUserInfo;
import com.cyvolio.common.member.XLUserUtil;
import com.cyvolio.common.member3rd.XLKBaseType;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedList;
import java.util.List;

/**
 * 用户操作任务：向用户服务器发送一个请求，按应答更新用户信息并回调监听器。
 * 错误码见XLKBaseType.ErrorCode：0成功，1会话无效，2账号不存在，3密码错误，4帐号在其它地方登录，
 * 5会话超时，6帐号异常，7帐号被锁定；网络失败或应答无法解析时为UNKNOWN_ERROR。
 */
public abstract class UserTask {
	/**
	 * Counter shared by all tasks: the first task built gets 1, the next gets 2, and so on.
	 */
	private static int s_sequenceNo = 0;
	protected final XLUserUtil mUserUtil;
	private final int mSequenceNo;
	private Object mUserData;
	private final List<XLOnUserListener> mListeners = new LinkedList<XLOnUserListener>();

	public UserTask(XLUserUtil userUtil) {
		mUserUtil = userUtil;
		mSequenceNo = ++s_sequenceNo;
	}

	/**
	 * Drops the listeners and user data so the task object can be reused for a new request.
	 */
	public void initTask() {
		mListeners.clear();
		mUserData = null;
	}

	public int getSequenceNo() {
		return mSequenceNo;
	}

	public void putUserData(Object userdata) {
		mUserData = userdata;
	}

	public Object getUserData() {
		return mUserData;
	}

	public synchronized void attachListener(XLOnUserListener listen) {
		if (listen != null) {
			mListeners.add(listen);
		}
	}

	/** 发送请求，结果经XLUserUtil.notifyListener回调。 */
	public abstract boolean execute();

	/** 以本任务的回调通知一个监听器；返回false时不再通知其余监听器。 */
	public abstract boolean fireEvent(XLOnUserListener listen, Bundle bundle);

	/** 通知任务自己的监听器；返回true时再通知全局监听器。 */
	public synchronized boolean fireListener(Bundle bundle) {
		for (XLOnUserListener listen : mListeners) {
			if (!fireEvent(listen, bundle)) {
				return false;
			}
		}
		return true;
	}

	/** 服务器的应答；reply在网络失败时为null。 */
	protected abstract void onReply(int errorCode, JSONObject reply);

	/**
	 * 把请求发到某种服务器的path：fields为名、值交替，再附带业务类型、客户端版本、peerid，
	 * user不为null时还有它的用户ID和会话ID。
	 */
	protected void send(int serverType, String path, XLUserInfo user, Object... fields) {
		JSONObject request = new JSONObject();
		try {
			// Entries are read as name, value pairs, and an odd trailing element is ignored; for
			// example, five fields give two pairs. Each name must be a String, or the cast throws.
			for (int i = 0; i + 1 < fields.length; i += 2) {
				request.put((String) fields[i], fields[i + 1]);
			}
			// Written after the fields, so these keys replace same-named fields.
			if (user != null) {
				request.put("userid", user.getStringValue(XLUserInfo.USERINFOKEY.UserID));
				request.put("sessionid", user.getStringValue(XLUserInfo.USERINFOKEY.SessionID));
			}
			request.put("businesstype", mUserUtil.getBusinessType());
			request.put("clientversion", mUserUtil.getClientVersion());
			request.put("peerid", mUserUtil.getPeerId());
		} catch (JSONException e) {
			// A failed put leaves the request partly filled, and it is still sent.
			e.printStackTrace();
		}
		// Uses the current address for the server type, as reported by XLUserUtil.
		String url = mUserUtil.getCurServerAddr(serverType) + path;
		mUserUtil.getHttpClient().post(mUserUtil.getContext(), url, null, request.toString().getBytes(),
				new BaseHttpClientListener() {
					@Override
					public void onSuccess(int responseCode, Header[] headers, byte[] binaryData) {
						JSONObject reply = null;
						try {
							// Any failure here, including a null body or text that is not a JSON
							// object, leaves reply null and yields UNKNOWN_ERROR.
							reply = new JSONObject(new String(binaryData, "UTF-8"));
						} catch (Exception e) {
							e.printStackTrace();
						}
						// A reply without errorCode also counts as UNKNOWN_ERROR. A parsed reply
						// is passed to onReply even when its code is nonzero.
						onReply(reply == null ? XLKBaseType.ErrorCode.UNKNOWN_ERROR
								: reply.optInt("errorCode", XLKBaseType.ErrorCode.UNKNOWN_ERROR), reply);
					}

					@Override
					public void onFailure(Throwable error, byte[] content) {
						onReply(XLKBaseType.ErrorCode.UNKNOWN_ERROR, null);
					}
				});
	}

	/** 把应答userinfo里与USERINFOKEY同名（小写）的项存入用户信息；keys为null时存全部。 */
	protected static void fillUserInfo(XLUserInfo user, JSONObject reply, List<XLUserInfo.USERINFOKEY> keys) {
		// reply must not be null; the callers shown pass it only after error code 0. A missing
		// userinfo object stores nothing.
		JSONObject info = reply.optJSONObject("userinfo");
		for (XLUserInfo.USERINFOKEY key : XLUserInfo.USERINFOKEY.values()) {
			// For example, key UserName matches the JSON field username; values are stored as
			// strings.
			String name = key.name().toLowerCase();
			if (info != null && info.has(name) && (keys == null || keys.contains(key))) {
				user.putUserData(key, info.optString(name));
			}
		}
	}

	/** 回调通知（错误码和描述）。 */
	protected void notifyResult(int errorCode) {
		Bundle bundle = new Bundle();
		bundle.putInt("errorCode", errorCode);
		bundle.putString("errorDesc", XLKBaseType.ErrorCode.get_error_desc(errorCode));
		mUserUtil.notifyListener(this, bundle);
	}
}
