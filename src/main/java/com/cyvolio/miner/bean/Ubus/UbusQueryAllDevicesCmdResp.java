package com.cyvolio.miner.bean.Ubus;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class UbusQueryAllDevicesCmdResp extends UbusBaseCmdResp implements Serializable {
    private static final long serialVersionUID = -5176620636181636871L;

    private ResultEntity resultEntity = new ResultEntity();


    /**
     * @Function: 获取所有设备列表
     *
     * 请求
     *
     * method=queryAllDevices&id=123456&params{}&jsonrpc=2.0
     *
     * 响应
     * result: 操作结果，true代表成功，false代表失败 collection: 返回的数据 返回失败
     * result:false collection: ["错误码", "错误描述"]
     *
     * 返回成功
     * result:true
     * collection: ["0", {
     * "devices": [{
     *      "account_id": "3",
     *      "account_name": "xxxxx",
     *      "class": "xxxxx",
     *      "device_id": "144",
     *      "device_name": "c0abc6b8f53b4aff871e3945b16ed36e",
     *      "device_status": "1"
     *      },
     *   {
     *      "account_id": "4",   //用户ID
     *      "account_name": "xxxxx",  //用户名
     *      "class": "xxxxx", //分类, 预留
     *      "device_id": "144",  //设备ID(唯 一标识)
     *      "device_name": "c0abc6b8f53b4aff871e3945b16ed36e",  //设备名称, 不能重复
     *      "device_status": "1"  //设备状态 0 - 未上线   1 - 上线
     *   }]
     * }]
     * @Conditional: Login successful
     */
    @Override
    public void parseCollection() {
        super.parseCollection();

        if (resultCollection.isEmpty())
            Log.w(TAG, "Empty collection can not be parsed.");
        else {
            Gson gson = new GsonBuilder()   // for constructing json object
                    .excludeFieldsWithoutExposeAnnotation() // keep fields with @Expose Annotation only
                    .enableComplexMapKeySerialization() // enable key of complex Map can be serialized to object
                    .serializeNulls() // enable properties(fields) with null values are serialized
                    .setDateFormat("yyyy-MM-dd hh:mm") // set customized Data Format
                    .create();
            String resultCollectionJson = gson.toJson(resultCollection);
            Log.d(TAG, "collection:" + resultCollectionJson);

            JsonParser jsonParser = new JsonParser();

            JsonArray jsonResultCollection = jsonParser.parse(resultCollectionJson).getAsJsonArray();
            // The code arrives as the string "0" on success and is coerced to an int; any other
            // value leaves the list unset.
            resultCode = gson.fromJson(jsonResultCollection.get(0), int.class);
            if (resultCode == 0) {
                // Element 1 is an object whose "devices" array maps to devicesList.
                resultEntity = gson.fromJson(jsonResultCollection.get(1), ResultEntity.class);
            }
        }
    }

    /**
     * Returns null when the query failed or the collection was empty, so callers must check before
     * iterating.
     */
    public List<UbusDevice> getDevicesList() {
        return resultEntity.getDevicesList();
    }

    private class ResultEntity implements Serializable {
        private static final long serialVersionUID = 3719746895595270433L;

        @Expose
        @SerializedName("devices")
        private List<UbusDevice> devicesList;

        List<UbusDevice> getDevicesList() {
            return devicesList;
        }
    }
}
