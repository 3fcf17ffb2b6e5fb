package com.cyvolio.miner.bean.Ubus;

/*Reboot router 4
method=miner_reboot&id=123456&params{
}&jsonrpc=2.0
Response
result: Operation result, true for success, false for failure
*  collection: return data
*  返回失败
*  {"result":false, "collection":["错误码", "描述信息"]}
*
*  返回成功
*  {"result":true, "collection":["0"]}*/


public class UbusRebootMinerCmd extends UbusBaseCmd {
    private FunctionParams functionParams = new FunctionParams();

    public class FunctionParams {
    }

    public void setParams() {
        super.setParams();

        // Sends an empty params object, since reboot takes no arguments.
        params.add(functionParams);
    }
}
