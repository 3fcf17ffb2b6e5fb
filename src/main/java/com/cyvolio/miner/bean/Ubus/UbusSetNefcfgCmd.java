package com.cyvolio.miner.bean.Ubus;

/*
*
Set network configuration for gla-net 6
method=setNefcfg&id=123456&params{
"device_id":"10002756245",
"mode":"static",
"ipv4":"192.168.1.123",
"netmask":"255.255.255.0",
"route": "192.168.1.1"
}&jsonrpc=2.0
Response
result: Returns the result, true means success, false means failure
collection: return data
*  返回失败
*  {"result":false, "collection":["错误码", "描述信息"]}
*
*  返回成功
*  {"result":true, "collection":["0"]}
*/

public class UbusSetNefcfgCmd extends UbusBaseCmd {
    private UbusDeviceNetCfg functionParams = new UbusDeviceNetCfg();

    @Override
    public void setParams() {
        super.setParams();

        // The held copy is serialized as this command's params.
        params.add(functionParams);
    }

    /**
     * Copies the argument's values into the held instance, so later changes to the argument do not
     * reach the request.
     */
    public void setFunctionParams(UbusDeviceNetCfg functionParams) {
        functionParams.copyTo(this.functionParams);
    }
}
