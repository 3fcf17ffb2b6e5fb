/*
 * Reads a binding reply. parseCollection turns the raw result collection back into JSON, parses it
 * as an array and takes element 0 as resultCode. An empty collection only logs a warning and
 * leaves resultCode at 0.
 */
package com.cyvolio.miner.bean.Ubus;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.Serializable;

public class UbusBingdingDevcieCmdResp extends UbusBaseCmdResp implements Serializable {
	private static final long serialVersionUID = 6627960742183199843L;

	@Override
	public void parseCollection() {
		super.parseCollection();
		if(resultCollection.isEmpty()) {
			Log.w(TAG, "Empty collection can not be parsed.");
		} else {
			// Only fields marked @Expose are written during the round trip.
			Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().enableComplexMapKeySerialization()
					.serializeNulls().setDateFormat("yyyy-MM-dd hh:mm").create();
			// Round-trips the untyped collection through JSON, so element 0 can be read back by
			// Gson as an int.
			String json = gson.toJson(resultCollection);
			Log.d(TAG, "collection:" + json);
			JsonParser parser = new JsonParser();
		    JsonArray Jarray = parser.parse(json).getAsJsonArray();
		    // 第一个返回结果是命令结果码
		    resultCode = gson.fromJson(Jarray.get(0), int.class);
		}
		
	}
	

}
