/*
 * Static helper that sends GET requests to a fixed broker base URL, building a new AsyncHttpClient
 * for each call. rebootRouter gathers the stored user id and session id from PreferenceHelper plus
 * the given dcdnId as query parameters and sends them to the "reboot" path.
 */
package com.cyvolio.miner;

import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.cyvolio.miner.constant.Const;
import com.cyvolio.miner.util.PreferenceHelper;

public class RemoteRouterBrokerRestClient {
	protected static final String TAG = "RemoteRouterBrokerRestClient";

	private static final String PARAM_KEY_USER_ID = "uid";
	private static final String PARAM_KEY_DCDN_ID= "dcdnId";
	private static final String PARAM_KEY_SESSION_ID = "sessionId";
	
	private static final String BASE_URL = "https://api.broker.example:6171/";

	/**
	 * Plain concatenation; the base ends in "/", so relative paths are given without a leading
	 * slash, e.g. "reboot".
	 */
	public static String getAbsoluteUrl(String relativeUrl) {
		return BASE_URL + relativeUrl;
	}

	public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(getAbsoluteUrl(url), params, responseHandler);
		Log.d(TAG, "url:" + getAbsoluteUrl(url));
	}

	public static void rebootRouter(String dcdnId, AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		// A missing stored value falls back to the null default passed here.
		params.put(RemoteRouterBrokerRestClient.PARAM_KEY_USER_ID, PreferenceHelper
				.getInstance().getString(Const.USER_ID, null));
		params.put(RemoteRouterBrokerRestClient.PARAM_KEY_SESSION_ID, PreferenceHelper
                .getInstance().getString(Const.USER_SESSION_ID, null));
		params.put(RemoteRouterBrokerRestClient.PARAM_KEY_DCDN_ID, dcdnId);
		get("reboot", params, responseHandler);
	}
}
