package com.cyvolio.miner.bean.Ubus;

/*
Reset router 3
method=miner_reset&id=123456&params{
}&jsonrpc=2.0
Response
result: Operation result, true for success, false for failure
*  collection: return data
*  返回失败
*  {"result":false, "collection":["错误码", "描述信息"]}
*
*  返回成功
*  {"result":true, "collection":["0"]}*/

public class UbusResetMinerCmd extends UbusBaseCmd {
    private FunctionParams functionParams = new FunctionParams();

    public class FunctionParams {
    }

    public void setParams() {
        super.setParams();

        // Sends an empty params object, since reset takes no arguments.
        params.add(functionParams);
    }
}
