/*
 * Reads a firmware upgrade progress reply. parseCollection sets resultCode from element 0 and,
 * when it is 0, fills the name and message from element 1. upgradeSucc and upgradeFailed classify
 * the name: "none" or "success" counts as success, a name starting with "failed_" as failure, and
 * any other name as neither.
 */
package com.cyvolio.miner.bean.Ubus;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UbusGetFirmwareUpgradeProgressCmdResp extends UbusBaseCmdResp implements Serializable {
	private static final long serialVersionUID = 4086685831406127993L;
	
	/**
	 * Name values that upgradeSucc and upgradeFailed compare against; the failure value is a
	 * prefix, matched with startsWith.
	 */
	private static final String UPGRADE_NONE = "none";
	private static final String UPGRADE_SUCC = "success";
	private static final String UPGRADE_FAILED_PREFIX = "failed_";
	
	private class ResultEntity implements Serializable {
		private static final long serialVersionUID = -2245538444550231275L;

		@SerializedName("name")
		@Expose
		private String name;
		
		@SerializedName("message")
		@Expose
		private String message;
		
		public String getName() {
			return name;
		}
		
		public String getMessage() {
			return message;
		}
	}
	
	private ResultEntity resultEntity = new ResultEntity();
	
	@Override
	public void parseCollection() {
		super.parseCollection();
		if(resultCollection.isEmpty()) {
			Log.w(TAG, "Empty collection can not be parsed.");
		} else {
			Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().enableComplexMapKeySerialization()
					.serializeNulls().setDateFormat("yyyy-MM-dd hh:mm").create();
			String json = gson.toJson(resultCollection);
			Log.d(TAG, "collection:" + json);
			JsonParser parser = new JsonParser();
		    JsonArray jArray = parser.parse(json).getAsJsonArray();
		   
		    resultCode = gson.fromJson(jArray.get(0), int.class);
		    if(resultCode == 0) {
		    	 // When the code is not 0 the name stays null, and upgradeSucc and upgradeFailed
		    	 // then report neither success nor failure.
		    	 resultEntity = gson.fromJson(jArray.get(1), ResultEntity.class);
		    }
		}
	}
	
	public String getName() {
		return resultEntity.getName();
	}
	
	public String getMessage() {
		return resultEntity.getMessage();
	}
	
	public boolean upgradeSucc() {
		// Calling equals on the constants keeps a null name from throwing; null gives false.
		return (UPGRADE_NONE.equals(resultEntity.getName()) || UPGRADE_SUCC.equals(resultEntity.getName()));
	}
	
	public boolean upgradeFailed() {
		// E.g. "failed_x" gives true, while "success" and null give false.
		return resultEntity.getName() != null && resultEntity.getName().startsWith(UPGRADE_FAILED_PREFIX);
	}
}
