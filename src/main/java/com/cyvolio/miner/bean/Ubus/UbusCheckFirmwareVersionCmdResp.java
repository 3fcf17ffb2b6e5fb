/*
 * Reads a firmware version check reply. parseCollection re-serialises the raw result collection,
 * takes element 0 as resultCode and, only when that is 0, maps element 1 onto the kernel, rootfs,
 * app and description fields. The public getters then read from that entity; before a successful
 * parse they read the initial empty entity and return null.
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

public class UbusCheckFirmwareVersionCmdResp extends UbusBaseCmdResp implements Serializable {
	private static final long serialVersionUID = 8313942686842754065L;
	
	/**
	 * Target versions and release notes, mapped from element 1 of the result array.
	 */
	private class ResultEntity implements Serializable {
		private static final long serialVersionUID = -2398212872106647547L;
		
		@SerializedName("kernel")
		@Expose
		private String newKernelVersion;
		
		@SerializedName("rootfs")
		@Expose
		private String newRootfsVersion;
		
		@SerializedName("app")
		@Expose
		private String newAppVersion;
		
		@SerializedName("description")
		@Expose
		private String description;
		
		public String getNewKernelVersion() {
			return newKernelVersion;
		}
		public String getNewRootfsVersion() {
			return newRootfsVersion;
		}
		public String getNewAppVersion() {
			return newAppVersion;
		}
		public String getDescription() {
			return description;
		}
	}
	
	/**
	 * An empty starting entity lets the getters return null instead of throwing when parsing has
	 * not run or the code was not 0.
	 */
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
		    // A nonzero code keeps the previous entity.
		    if(resultCode == 0) {
		    	 resultEntity = gson.fromJson(jArray.get(1), ResultEntity.class);
		    }
		}
	}
	
	public String getNewKernelVersion() {
		return resultEntity.getNewKernelVersion();
	}
	
	public String getNewRootfsVersion() {
		return resultEntity.getNewRootfsVersion();
	}
	
	public String getNewAppVersion() {
		return resultEntity.getNewAppVersion();
	}
	
	public String getDescription() {
		// Replaces each '#' with a line break, e.g. "fix A#fix B" becomes two lines; a null
		// description stays null.
		return (resultEntity.getDescription() != null) ? resultEntity.getDescription().replaceAll("#", "\n") : null;
	}
}
