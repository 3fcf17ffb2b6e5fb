/*
 * Builds a ubus request: after the base class's setParams runs, one FunctionParams with no fields
 * is appended to params, so the request carries no arguments of its own.
 */
package com.cyvolio.miner.bean.Ubus;

/**
 * @ClassName: UbusStartFirmwareUpgradeCmd
 * @Description: Ubus 启动固件升级请求
 */
public class UbusStartFirmwareUpgradeCmd extends UbusBaseCmd {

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
