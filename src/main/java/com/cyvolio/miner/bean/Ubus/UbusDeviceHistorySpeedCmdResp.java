/*
 * Reads a speed history reply. parseCollection takes element 0 of the re-serialised result
 * collection as resultCode and, when it is 0, maps element 1 to lists of upload and download
 * speeds. Before a successful parse, or with a nonzero code, both getters return null, because the
 * initial entity holds no lists.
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
import java.util.List;

public class UbusDeviceHistorySpeedCmdResp extends UbusBaseCmdResp implements Serializable {
	private static final long serialVersionUID = 7113967433795854385L;
	
	/**
	 * Two integer lists mapped from the "upload_speeds" and "download_speeds" keys of element 1.
	 */
	private class ResultEntity implements Serializable {
		private static final long serialVersionUID = -6341393853781981938L;

		@SerializedName("upload_speeds")
		@Expose
		private List<Integer> upload_speeds;
		
		@SerializedName("download_speeds")
		@Expose
		private List<Integer> download_speeds;
		
		 List<Integer> getHistoryUploadSpeeds() {
			return upload_speeds;
		}
		
		 List<Integer> getHistoryDownloadSpeeds() {
			return download_speeds;
		}
	}
	
	/**
	 * Replaced as a whole by a successful parse.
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
		    // Element 1 is read only on code 0; otherwise the earlier entity stays.
		    if(resultCode == 0) {
		    	 resultEntity = gson.fromJson(jArray.get(1), ResultEntity.class);
		    }
		}
	}
	
	/**
	 * Returns the list Gson built, not a copy, so a caller's changes alter the stored history.
	 */
	public List<Integer> getHistoryUploadSpeeds() {
		return resultEntity.getHistoryUploadSpeeds();
	}
	
	public List<Integer> getHistoryDownloadSpeeds() {
		return resultEntity.getHistoryDownloadSpeeds();
	}

}
