/*
 * Builds the schedule query by appending a parameter object with no fields after the inherited
 * parameters.
 */
package com.cyvolio.miner.bean.Ubus;

public class UbusGetScheduleCmd extends UbusBaseCmd {
    private FunctionParams functionParams = new FunctionParams();

    public class FunctionParams {
    }

    public void setParams() {
        super.setParams();

        params.add(functionParams);
    }
}
