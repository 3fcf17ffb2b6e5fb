/*
 * Builds the all-devices query by appending a parameter object with no fields after the inherited
 * parameters.
 */
package com.cyvolio.miner.bean.Ubus;

public class UbusQueryAllDevicesCmd extends UbusBaseCmd {
    private FunctionParams functionParams = new FunctionParams();

    public class FunctionParams {
    }

    public void setParams() {
        super.setParams();

        params.add(functionParams);
    }
}
