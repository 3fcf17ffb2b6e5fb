/*
 * Extracts the integer result code from the reply to the start-miner request. Once the base parse
 * has filled the inherited result collection, the collection is serialized with Gson, reparsed as
 * a JSON array, and its first element is stored in resultCode.
 */
package com.cyvolio.miner.bean.Ubus;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.Serializable;

/**
 * @ClassName: UbusStartMinerCmdResp
 * @Description: Ubus 启动矿机回复
 */
public class UbusStartMinerCmdResp extends UbusBaseCmdResp implements Serializable {
    private static final long serialVersionUID = 8292450624947051954L;

    /**
     * @Title: parseCollection
     * @Description: 解析合集
     */
    @Override
    public void parseCollection() {
        super.parseCollection();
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
            // Only element 0 is read; any further elements of the array are ignored.
            resultCode = gs.fromJson(Jarray.get(0), int.class);
        }
    }
}
