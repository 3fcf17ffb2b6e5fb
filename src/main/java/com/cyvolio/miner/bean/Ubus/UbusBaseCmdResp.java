/*
 * Base shape of a JSON-RPC 2.0 reply. Gson fills the version, id, error object and the raw
 * "result" collection. Subclasses override parseCollection to turn that collection into resultCode
 * and typed fields, so parseCollection must run after deserialisation and before those getters are
 * read.
 */
package com.cyvolio.miner.bean.Ubus;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

public class UbusBaseCmdResp implements Serializable {
	private static final long serialVersionUID = -1705175986795463198L;
	/**
	 * Built from the runtime class, so log lines carry the subclass name.
	 */
	protected final String TAG = getClass().getSimpleName();
	/**
	 * Has no annotations, so Gson does not set it from the reply; only a subclass's
	 * parseCollection does, and it reads 0 until then.
	 */
	protected int resultCode;

	private class ErrorEntity implements Serializable {
		private static final long serialVersionUID = -4234973660519649057L;

		@SerializedName("code")
		@Expose
		public int errCode = 0;

		@SerializedName("message")
		@Expose
		public String errMessage;
	}

	@SerializedName("jsonrpc")
	@Expose
	protected String version = "2.0";

	@SerializedName("id")
	@Expose
	protected int id = 1;

	@SerializedName("error")
	@Expose
	protected ErrorEntity errorEntity = new ErrorEntity();

	@SerializedName("result")
	@Expose
	protected Collection resultCollection = new ArrayList();

	public String getVersion() {
		return version;
	}

	public int getId() {
		return id;
	}

	public int getResultCode() {
		return resultCode;
	}

	/**
	 * Does nothing here; subclasses call it first and then parse.
	 */
	public void parseCollection() {
	}

	public int getErrCode() {
		return errorEntity.errCode;
	}

	public String getErrMessage() {
		return errorEntity.errMessage;
	}
}
