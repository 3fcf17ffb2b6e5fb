/*
 * Reads the result code out of the reply to the firmware-upgrade request. The base class parses
 * first; then the inherited result collection is turned into a JSON array with Gson, and element 0
 * becomes resultCode.
 */
package com.cyvolio.miner.bean.Ubus;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.Serializable;

/**
 * @ClassName: UbusStartFirmwareUpgradeCmdResp
 * @Description: Ubus 启动固件升级回复
 */
public class UbusStartFirmwareUpgradeCmdResp extends UbusBaseCmdResp implements Serializable {
    private static final long serialVersionUID = -2624533951600033271L;

    /**
     * @Title: parseCollection
     * @Description: 解析合集
     */
    @Override
    public void parseCollection() {
        super.parseCollection();
        // Nothing is read from an empty collection, and resultCode stays unchanged.
        if (resultCollection.isEmpty()) {
            Log.w(TAG, "Empty collection can not be parsed.");
        } else {
            Gson gs = new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
                    .enableComplexMapKeySerialization().serializeNulls().setDateFormat("yyyy-MM-dd hh:mm")
                    .create();
            String collection = gs.toJson(resultCollection);
            Log.d(TAG, "collection:" + collection);
            JsonParser parser = new JsonParser();
            JsonArray Jarray = parser.parse(collection).getAsJsonArray();
            // The JSON round trip lets Gson convert element 0 to int whatever numeric type it was
            // stored as: a Double 0.0 is written as [0.0] and read back as 0, while a non-whole
            // number such as 1.5 makes this read throw.
            resultCode = gs.fromJson(Jarray.get(0), int.class);
        }
    }
}
