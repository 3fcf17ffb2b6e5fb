/*
 * Builds a ubus request by appending one field-less FunctionParams to params after the base
 * class's setParams, so the request adds no arguments.
 */
package com.cyvolio.miner.bean.Ubus;

/**
 * @ClassName: UbusStartMinerCmd
 * @Description: Ubus 启动矿机请求
 */
public class UbusStartMinerCmd extends UbusBaseCmd {


    private FunctionParams functionParams = new FunctionParams();

    /* (non-Javadoc)
     * @see com.cyvolio.miner.bean.Ubus.UbusBaseCmd#setParams()
     */
    @Override
    public void setParams() {
        super.setParams();

        params.add(functionParams);
    }

    public class FunctionParams {

    }
}
