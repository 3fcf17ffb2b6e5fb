package com.cyvolio.miner.bean.Ubus;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * @Function: 获取指定设备的信息
 *
 * 请求
 * "params":{"device_id":"10002756245"}
 * method=queryDevice&id=123456&params{
 * "device_id":"10002756245"
 * }&jsonrpc=2.0
 *
 * 响应
 * result: 操作结果，true代表成功，false代表失败
 * collection: 返回的数据 返回失败
 * result:false collection: ["错误码", "错误描述"]
 *
 * 返回成功
 * result:true collection: ["0", {
 * "brokerid": "XXXXXXXXXXXXXXXXXXXX",
 * "dcdnid": "XXXXXXXXXXXXXXXXXXXX",
 * "accountid": "XXXXXXXXXXXXXXXXX",
 * "accountname": "XXXXXXXXXX",
 * "deviceid": "10002756245",
 * "hardwareversion": "WT1",
 * "device_status": "1",
 * "ip": "192.168.1.123",
 * "diskquata": "1000000000",
 * "upload_speed": "10240",
 * "download_speed": "40960",
 * "remote_upload_speed": "10240",
 * "remote_download_speed": "40960",
 * "systemversion": "XXXXXXXX",      //系统版本信息
 * "systemname": "XXXXXXXX",      //系统名称
 * "disktotal": "1024000000",       //磁盘总大小 只要已找到磁盘都会返回
 * "diskfree": "4000000000",       //磁盘可用大小
 * "diskquata": "40960"           //磁盘配额大小 磁盘未找到时无此项
 * }]
 * <p>
 * (注: brokerid,dcdnid字段将要废弃，请尽量不要使用)
 * @Conditional: Login Successful
 */
public class UbusQueryDeviceCmd extends UbusBaseCmd {
    private FunctionParams functionParams = new FunctionParams();

    public void setParams() {
        super.setParams();

        // functionParams is added by reference, so a setDeviceId call made before the request is
        // serialized is still included.
        params.add(functionParams);
    }

    /**
     * The id is sent as the JSON string "device_id", not as a number.
     */
    public void setDeviceId(String id) {
        functionParams.setDeviceId(id);
    }

    public class FunctionParams {
        @Expose
        @SerializedName("device_id")
        private String deviceId;

        void setDeviceId(String id) {
            deviceId = id;
        }

    }
}
