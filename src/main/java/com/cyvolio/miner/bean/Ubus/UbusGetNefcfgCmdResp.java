/*
 * Reads a network configuration reply. Element 0 of the re-serialised result collection becomes
 * resultCode and, when it is 0, element 1 is mapped to a UbusDeviceNetCfg. The four getters
 * forward to that object's net type, ip, netmask and gateway.
 */
package com.cyvolio.miner.bean.Ubus;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.Serializable;

public class UbusGetNefcfgCmdResp extends UbusBaseCmdResp implements Serializable{
	private static final long serialVersionUID = 2850122707826227800L;
	
	/**
	 * Starts as a fresh object, so the getters read its initial values before a successful parse.
	 */
	private UbusDeviceNetCfg ubusDeviceNetcfg = new UbusDeviceNetCfg();
	
	@Override
	public void parseCollection() {
		super.parseCollection();
		if (resultCollection.isEmpty()) {
			Log.w(TAG, "Empty collection can not be parsed.");
		} else {
			Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().enableComplexMapKeySerialization()
					.serializeNulls().setDateFormat("yyyy-MM-dd hh:mm").create();
			String json = gson.toJson(resultCollection);
			Log.d(TAG, "collection:" + json);
			JsonParser parser = new JsonParser();
			JsonArray jArray = parser.parse(json).getAsJsonArray();

			resultCode = gson.fromJson(jArray.get(0), int.class);
			if (resultCode == 0) {
				// A successful parse replaces the whole object; a nonzero code keeps the earlier
				// one.
				ubusDeviceNetcfg = gson.fromJson(jArray.get(1),
						UbusDeviceNetCfg.class);
			}
		}
	}
	
	public String getNetType() {
		return ubusDeviceNetcfg.getNetType();
	}
	
	public String getIp() {
		return ubusDeviceNetcfg.getIp();
	}
	
	public String getNetmask() {
		return ubusDeviceNetcfg.getNetmask();
	}
	
	public String getGateway() {
		return ubusDeviceNetcfg.getGateway();
	}

}
