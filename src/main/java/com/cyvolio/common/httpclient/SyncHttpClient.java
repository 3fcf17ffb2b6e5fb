/*
 * Binds BaseHttpClient to loopj's synchronous client and makes each concrete subclass define
 * onRequestFailed, because that value is what get and post return on failure.
 */
package com.cyvolio.common.httpclient;

/**
 * 同步HTTP客户端：get、post在当前线程执行完毕后返回应答文本；失败时返回onRequestFailed的结果。
 */
public abstract class SyncHttpClient extends BaseHttpClient {
	public SyncHttpClient() {
		super(new com.loopj.android.http.SyncHttpClient());
	}

	@Override
	public abstract String onRequestFailed(Throwable error, byte[] content);
}
