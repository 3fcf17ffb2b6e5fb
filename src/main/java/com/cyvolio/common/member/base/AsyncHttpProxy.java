/*
 * Process-wide singleton that maps a server type constant (0 to 2) and an index to a base URL. It
 * also keeps a current index per type, which init and uinit reset to 0.
 */
package com.cyvolio.common.member.base;

import android.content.Context;

import java.util.Arrays;

/**
 * 用户服务器地址：按服务器种类和序号取地址，并记住每种服务器当前使用的序号。
 */
public class AsyncHttpProxy {
	public static final int USER_SERVER = 0; // 登录、会话、用户信息
	public static final int VIP_SERVER = 1; // 高速通道、离线空间
	public static final int OAUTH_SERVER = 2; // 第三方授权
	/**
	 * Rows are indexed by the server type constants, and each row holds one address, so 0 is the
	 * only valid index.
	 */
	private static final String[][] SERVER_ADDRS = {
		{ "https://member.example/user" },
		{ "https://member.example/vip" },
		{ "https://member.example/oauth" } };
	private static final AsyncHttpProxy s_instance = new AsyncHttpProxy();
	/**
	 * Sized to the row count: one current index per server type.
	 */
	private final int[] curServerIndex = new int[SERVER_ADDRS.length];

	private AsyncHttpProxy() {
	}

	public static AsyncHttpProxy getInstance() {
		return s_instance;
	}

	public void init(Context context, int businessType, String clientVersion) {
		Arrays.fill(curServerIndex, 0);
	}

	public void uinit() {
		Arrays.fill(curServerIndex, 0);
	}

	public String getSrvUrl(int serverType, int index) {
		// An out-of-range type or index throws ArrayIndexOutOfBoundsException; for example,
		// getSrvUrl(OAUTH_SERVER, 1) fails because that row holds one entry.
		return SERVER_ADDRS[serverType][index];
	}

	public int getCurServerIndex(int serverType) {
		return curServerIndex[serverType];
	}
}
