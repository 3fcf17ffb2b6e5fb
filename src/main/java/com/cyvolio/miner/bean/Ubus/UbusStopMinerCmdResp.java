/*
 * Gets the integer result code from the reply to the stop-miner request. The base class parses
 * first, then the inherited collection is reserialized by Gson into a JSON array whose first entry
 * is read as an int into resultCode.
 */
package com.cyvolio.miner.bean.Ubus;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.Serializable;

/**
 * @ClassName: UbusStopMinerCmdResp
 * @Description: Ubus 停止矿机回复
 */
public class UbusStopMinerCmdResp extends UbusBaseCmdResp implements Serializable {
    private static final long serialVersionUID = 3025936122781030988L;

    /**
     * @Title: parseCollection
     * @Description: 解析合集
     */
    @Override
    public void parseCollection() {
        super.parseCollection();
        if (resultCollection.isEmpty()) {
            // Empty input only logs a warning, so a caller cannot tell it apart from an earlier
            // result by resultCode alone.
            Log.w(TAG, "Empty collection can not be parsed.");
        } else {
            Gson gs = new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
                    .enableComplexMapKeySerialization().serializeNulls().setDateFormat("yyyy-MM-dd hh:mm")
                    .create();
            String collection = gs.toJson(resultCollection);
            Log.d(TAG, "collection:" + collection);
            JsonParser parser = new JsonParser();
            JsonArray Jarray = parser.parse(collection).getAsJsonArray();
            resultCode = gs.fromJson(Jarray.get(0), int.class);
        }
    }
}
