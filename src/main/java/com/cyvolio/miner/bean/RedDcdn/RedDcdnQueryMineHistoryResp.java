/*
 * Carries one page of a crystal history answer: result code and message, a dated list of daily
 * crystal counts, the total crystal count and a next-page value. Gson fills every field through
 * the serialized names, and the getters return them without change.
 */
package com.cyvolio.miner.bean.RedDcdn;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RedDcdnQueryMineHistoryResp implements Serializable {
	private static final long serialVersionUID = -1866942929854270073L;
	
	/**
	 * One dated entry: the date text exactly as sent, and the crystal count for that day.
	 */
	public class ProduceInfo implements Serializable {
		private static final long serialVersionUID = -6717069213241739083L;
		
		@SerializedName("date")
		@Expose
		private String date;
		
		@SerializedName("cryst")
		@Expose
		private long dayCrystal;
		
		public String getDate() {
			return date;
		}
		
		public long getDayCrystal() {
			return dayCrystal;
		}
	}
	
	/**
	 * Starts as an empty list, so when Gson builds the object through its constructor and the key
	 * is absent, the getter returns an empty list instead of null.
	 */
	@SerializedName("produce_info")
	@Expose
	private List<ProduceInfo> produceInfoList = new ArrayList<ProduceInfo>();
	
	@SerializedName("r")
	@Expose
	private int resultCode;
	
	@SerializedName("rd")
	@Expose
	private String resultMesaage;
	
	@SerializedName("np")
	@Expose
	private int nextPage;
	
	@SerializedName("total_cryst")
	@Expose
	private long totalCrystal;
	
	
	public int getResultCode() {
		return resultCode;
	}
	
	public String getResultMesaage() {
		return resultMesaage;
	}
	
	public int getNextPage() {
		return nextPage;
	}
	
	public long getTotalCrystal() {
		return totalCrystal;
	}
	
	/**
	 * Returns the held list itself, so changes made by a caller alter this response.
	 */
	public List<ProduceInfo> getProduceInfoList() {
		return produceInfoList;
	}
}
