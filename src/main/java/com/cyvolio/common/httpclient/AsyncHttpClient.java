/*
 * Binds BaseHttpClient to loopj's asynchronous client.
 */
package com.cyvolio.common.httpclient;

/**
 * 异步HTTP客户端：结果回到发起请求线程的Looper上。
 */
public class AsyncHttpClient extends BaseHttpClient {
	public AsyncHttpClient() {
		super(new com.loopj.android.http.AsyncHttpClient());
	}
}
