/*
 * Holds the error code and message from a reboot answer, filled by Gson; errorMsg starts as an
 * empty string, so it stays non-null when the key is absent.
 */
package com.cyvolio.miner.bean.RouterBroker;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class RBrokerRebootResp implements Serializable {
	private static final long serialVersionUID = 6618103429150470881L;

	/**
	 * A value callers can compare with getErrorCode.
	 */
	public static final int ERR_NOT_SUPPORT = 2307;

	@SerializedName("errorCode")
	@Expose
	private int errorCode;

	@SerializedName("errorMsg")
	@Expose
	private String errorMsg = "";

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMsg() {
		return errorMsg;
	}
}
