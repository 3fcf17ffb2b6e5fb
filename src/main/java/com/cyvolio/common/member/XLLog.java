/*
 * Logs at info level only when BuildConfig.DEBUG is true, so release builds drop the message.
 */
package com.cyvolio.common.member;

import android.util.Log;

import com.cyvolio.common.BuildConfig;

/**
 * SDK日志，仅调试版输出。
 */
public class XLLog {
	public static void i(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.i(tag, msg);
		}
	}
}
