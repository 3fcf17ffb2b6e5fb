/*
 * Wraps a loopj client so that each get or post hands a fresh Reply handler to it. The handler
 * decodes the body, stores a text result and forwards the callback to the caller's listener. get
 * and post return that stored result, read right after the call, so it is filled in only when the
 * loopj client has already called the handler by then. Subclasses choose the loopj client through
 * the constructor and may override onRequestFailed to supply the failure text.
 */
package com.cyvolio.common.httpclient;

import android.content.Context;

import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.apache.http.entity.ByteArrayEntity;

import java.io.UnsupportedEncodingException;

/**
 * SDK使用的HTTP客户端：get、post，结果交给监听器；请求交由loopj执行。
 */
public abstract class BaseHttpClient {
	private final com.loopj.android.http.AsyncHttpClient client;

	protected BaseHttpClient(com.loopj.android.http.AsyncHttpClient client) {
		this.client = client;
	}

	/**
	 * @return 同步客户端返回应答文本（失败时为onRequestFailed的返回值），异步客户端返回null
	 */
	public String get(Context context, String url, Header[] headers, BaseHttpClientListener listener) {
		// A new Reply per request keeps the results of concurrent requests apart.
		Reply reply = new Reply(listener);
		client.get(context, url, headers, null, reply);
		return reply.result;
	}

	public String post(Context context, String url, Header[] headers, byte[] content, BaseHttpClientListener listener) {
		Reply reply = new Reply(listener);
		// A null body posts no entity.
		client.post(context, url, headers, content == null ? null : new ByteArrayEntity(content), null, reply);
		return reply.result;
	}

	/** 请求失败时的应答文本。 */
	public String onRequestFailed(Throwable error, byte[] content) {
		return null;
	}

	private class Reply extends AsyncHttpResponseHandler {
		private final BaseHttpClientListener listener;
		String result;

		Reply(BaseHttpClientListener listener) {
			this.listener = listener;
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			try {
				// A null body yields an empty string rather than null.
				result = responseBody == null ? "" : new String(responseBody, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			if (listener != null) {
				listener.onSuccess(statusCode, headers, responseBody);
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			// result takes whatever onRequestFailed returns, which is null unless a subclass
			// overrides it.
			result = onRequestFailed(error, responseBody);
			if (listener != null) {
				listener.onFailure(error, responseBody);
			}
		}
	}
}
