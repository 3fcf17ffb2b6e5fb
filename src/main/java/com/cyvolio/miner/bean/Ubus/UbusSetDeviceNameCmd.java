package com.cyvolio.miner.bean.Ubus;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/*Modify device name 5
method=changeName&id=123456&params{
"device_id":"10002756245",
"device_name":"device_test_00001",
"device_class": "xxxxx"
}&jsonrpc=2.0
Response
result: Returns the result, true means success, false means failure
collection: return data 返回失败
result:false collection: ["错误码", "错误描述"]
返回成功
{"result":true, "collection":["0"]}*/


public class UbusSetDeviceNameCmd extends UbusBaseCmd {
    /**
     * The instance is created once and mutated by the setters before setParams adds it.
     */
    private FunctionParams functionParams = new FunctionParams();

    public class FunctionParams {
        /**
         * Only device_id and device_name are sent, and device_class is never set.
         */
        @Expose
        @SerializedName("device_id")
        private String deviceId;

        @Expose
        @SerializedName("device_name")
        private String deviceName;

        void setDeviceId(String id) { deviceId = id; }
        void setDeviceName(String name) { deviceName = name; }
    }

    public void setParams() {
        super.setParams();

        params.add(functionParams);
    }

    public void setDeviceId(String id) {
        functionParams.setDeviceId(id);
    }
    public void setDeviceName(String name) { functionParams.setDeviceName(name); }
}
