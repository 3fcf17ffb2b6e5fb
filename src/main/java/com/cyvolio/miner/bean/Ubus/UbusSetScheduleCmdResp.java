/*
 * Turns a ubus reply into an integer result code. After the base class's own parse step, the
 * inherited result collection is written back out as JSON and its first element is read as an int
 * into resultCode.
 */
package com.cyvolio.miner.bean.Ubus;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.Serializable;

public class UbusSetScheduleCmdResp extends UbusBaseCmdResp implements Serializable {
    private static final long serialVersionUID = 2439910967108313850L;

    /**
     * @Title: parseCollection
     * @Description: 解析合集
     */
    @Override
    public void parseCollection() {
        super.parseCollection();
        // On an empty collection resultCode is not assigned here, so it keeps whatever value it
        // already held.
        if (resultCollection.isEmpty()) {
            Log.w(TAG, "Empty collection can not be parsed.");
        } else {
            Gson gs = new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
                    .enableComplexMapKeySerialization().serializeNulls().setDateFormat("yyyy-MM-dd hh:mm")
                    .create();
            String collection = gs.toJson(resultCollection);
            Log.d(TAG, "collection:" + collection);
            JsonParser parser = new JsonParser();
            // getAsJsonArray throws IllegalStateException unless the serialized collection is a
            // JSON array, and get(0) is safe only because the empty case was ruled out above.
            JsonArray Jarray = parser.parse(collection).getAsJsonArray();
            resultCode = gs.fromJson(Jarray.get(0), int.class);
        }
    }
}
