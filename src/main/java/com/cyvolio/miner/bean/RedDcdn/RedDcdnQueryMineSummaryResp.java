/*
 * Holds a crystal summary answer: result code and message, user id, a timestamp, the total, left
 * and unget crystal counts, and a list of today's crystal count for each dcdn id. Gson maps each
 * field from the serialized name in its annotation; the getters hand the values back unchanged.
 */
package com.cyvolio.miner.bean.RedDcdn;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RedDcdnQueryMineSummaryResp implements Serializable {
	private static final long serialVersionUID = -5216823877500121173L;
	
	/**
	 * One entry per dcdn id, pairing that id with its crystal count for today.
	 */
	public class RedCrystalTodayInfo implements Serializable {
		private static final long serialVersionUID = 8139763891276353658L;
		
		@SerializedName("dcdnid")
		@Expose
		private String dcdnId;
		
		@SerializedName("cryst")
		@Expose
		private long todayCrystal;
		
		public String getDcdnId() {
			return dcdnId;
		}
		
		public long getTodayCrystal() {
			return todayCrystal;
		}
	}
	
	/**
	 * Starts as an empty list, so a reply without "today_info" leaves the getter returning an
	 * empty list.
	 */
	@SerializedName("today_info")
	@Expose
	private List<RedCrystalTodayInfo> redCrystalTodayInfoList = new ArrayList<RedCrystalTodayInfo>();
	
	@SerializedName("r")
	@Expose
	private int resultCode;
	
	@SerializedName("rd")
	@Expose
	private String resultMesaage;
	
	/**
	 * The three crystal counts are longs, so values beyond the 32-bit range still parse.
	 */
	@SerializedName("total_cryst")
	@Expose
	private long totalCrystal;
	
	@SerializedName("left_cryst") 
	@Expose
	private long leftCrystal;
	
	@SerializedName("unget_cryst") 
	@Expose
	private long unGetCrystal;
	
	@SerializedName("userid")
	@Expose
	private String userId;
	
	/**
	 * Kept as an int, so Gson fails on a "ts" number that does not fit in 32 bits, for example a
	 * millisecond count.
	 */
	@SerializedName("ts")
	@Expose
	private int timeStamp;
	
	
	public int getResultCode() {
		return resultCode;
	}
	
	public String getResultMesaage() {
		return resultMesaage;
	}
	
	public long getTotalCrystal() {
		return totalCrystal;
	}
	
	public long getLeftCrystal() {
		return leftCrystal;
	}
	
	public long getUnGetCrystal() {
		return unGetCrystal;
	}
	
	public String getUserId() {
		return userId;
	}
	
	public int getTimeStamp() {
		return timeStamp;
	}
	
	public List<RedCrystalTodayInfo> getRedCrystalTodayInfoList() {
		return redCrystalTodayInfoList;
	}
}
