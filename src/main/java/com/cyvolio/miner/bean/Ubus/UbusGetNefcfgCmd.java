/*
 * A command with an empty parameter object, appended to params after the base setParams step runs.
 */
package com.cyvolio.miner.bean.Ubus;

public class UbusGetNefcfgCmd extends UbusBaseCmd {
	public class FunctionParams {
	}

	private FunctionParams functionParams = new FunctionParams();

	@Override
	public void setParams() {
		super.setParams();
		params.add(functionParams);
	}
}
