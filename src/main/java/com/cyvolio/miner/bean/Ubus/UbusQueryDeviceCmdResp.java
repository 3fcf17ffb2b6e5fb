/*
 * Decodes a single-device query response into a UbusDevice and exposes its values through
 * delegating getters. parseCollection runs the inherited parsing, turns resultCollection into a
 * JSON array and reads element 0 as the status code. When that code is 0, it maps element 1
 * straight into a new UbusDevice, so the JSON keys must match that class's serialized names. Every
 * getter reads whichever UbusDevice resultEntity currently holds, so callers should call
 * parseCollection first and check resultCode.
 */
package com.cyvolio.miner.bean.Ubus;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.Serializable;
import java.util.List;

public class UbusQueryDeviceCmdResp extends UbusBaseCmdResp implements Serializable {

    private static final long serialVersionUID = -5260917873950850311L;

    /**
     * A freshly built device is the fallback, so getters return its initial values before parsing,
     * on an empty collection, or on a nonzero code, instead of failing.
     */
    private UbusDevice resultEntity = new UbusDevice();

    /*
        collection: ["0", {
            "brokerid": "XXXXXXXXXXXXXXXXXXXX",
            "dcdnid": "XXXXXXXXXXXXXXXXXXXX",
            "accountid": "XXXXXXXXXXXXXXXXX",
            "accountname": "XXXXXXXXXX",
            "deviceid": "10002756245",
            "hardwareversion": "WT1",
            "device_status": "1",      //用户状态 0 - 是未上线   1 - 上线
            "ip": "192.168.1.123",
            "diskquota": "1000000000",
            "upload_speed": "10240",
            "download_speed": "40960",
            "remote_upload_speed": "10240",
            "remote_download_speed": "40960",
            "systemversion": "XXXXXXXX",      //系统版本信息
            "systemname": "XXXXXXXX",      //系统名称
            "disktotal": "1024000000",       //磁盘总大小 只要已找到磁盘都会返回
            "diskfree": "4000000000",       //磁盘可用大小
            "diskquata": "40960"           //磁盘配额大小 磁盘未找到时无此项
        }]
     */
    @Override
    public void parseCollection() {
        super.parseCollection();

        // An empty collection only logs a warning; resultCode is not assigned here and the
        // fallback device stays in place.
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
            resultCode = gson.fromJson(jsonResultCollection.get(0), int.class);
            if (resultCode == 0) {
                // Replaces the whole device, so values from any earlier parse are dropped rather
                // than merged.
                resultEntity = gson.fromJson(jsonResultCollection.get(1), UbusDevice.class);
            }
        }

    }

    public String getBrokerId() { return resultEntity.getBrokerId(); }

    public String getDcdnId() { return resultEntity.getDcdnId(); }

    public String getAccountId() { return resultEntity.getAccountId(); }

    public String getAccountName() { return resultEntity.getAccountName(); }

    public String getDeviceId() { return resultEntity.getDeviceId(); }

    public String getHardwareMode() { return resultEntity.getHardwareMode(); }

    public int getDeviceStatus() { return resultEntity.getDeviceStatus(); }

    public String getIp() { return resultEntity.getIp(); }

    public String getSystemVersion() { return resultEntity.getSystemVersion(); }

    public String getSystemName() { return resultEntity.getSystemName(); }

    /**
     * Exposes the device's getDiskQuata value under the name getDiskQuota.
     */
    public long getDiskQuota() { return resultEntity.getDiskQuata(); }

    public int getDcdnUploadSpeed() {
        return resultEntity.getDcdnUploadSpeed();
    }

    public int getDcdnDownloadSpeed() {
        return resultEntity.getDcdnDownloadSpeed();
    }

    /**
     * Read from the parsed device entity rather than from a schedule response.
     */
    public List<UbusScheduleItem> getScheduleList() {
        return resultEntity.getScheduleList();
    }

    public String getDeviceName() { return resultEntity.getDeviceName(); }
}
