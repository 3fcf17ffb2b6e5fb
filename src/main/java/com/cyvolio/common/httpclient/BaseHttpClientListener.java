/*
 * Callback pair that BaseHttpClient's Reply forwards to after it has recorded the text result.
 */
package com.cyvolio.common.httpclient;

import org.apache.http.Header;

/**
 * 一次HTTP请求的结果回调。
 */
public interface BaseHttpClientListener {
	void onSuccess(int responseCode, Header[] headers, byte[] binaryData);

	void onFailure(Throwable error, byte[] content);
}
