package com.cyvolio.miner.bean.Ubus;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for JSON-RPC requests to the ubus service:
 * {"jsonrpc":"2.0","id":1,"method":"call","params":[session, module, function, {...}]}.
 * setParams puts the session, module and function first; subclasses append their own parameters.
 */
public class UbusBaseCmd {
	@SerializedName("jsonrpc")
	@Expose
	protected String version = "2.0";

	@SerializedName("id")
	@Expose
	protected int id = 1;

	@SerializedName("method")
	@Expose
	protected String method = "call";

	@SerializedName("params")
	@Expose
	protected List<Object> params = new ArrayList<Object>();

	/**
	 * Held apart from params until setParams copies them in.
	 */
	private String sessionId;
	private String moduleName;
	private String functionName;

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}

	public void setFunctionName(String functionName) {
		this.functionName = functionName;
	}

	/**
	 * Call this after the three setters and before a subclass appends its arguments. It clears
	 * params, so calling it later drops them. Unset values go in as null.
	 */
	public void setParams() {
		params.clear();
		params.add(sessionId);
		params.add(moduleName);
		params.add(functionName);
	}
}
