/*
 * Builds a ubus request whose params list, after the base class's entries, ends with one empty
 * FunctionParams object, so no arguments of its own are sent.
 */
package com.cyvolio.miner.bean.Ubus;

/**
 * @ClassName: UbusStopMinerCmd
 * @Description: Ubus 停止矿机请求
 */
public class UbusStopMinerCmd extends UbusBaseCmd {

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
