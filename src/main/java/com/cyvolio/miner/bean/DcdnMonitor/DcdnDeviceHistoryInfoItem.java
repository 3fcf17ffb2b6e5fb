/*
 * Holds one sample of device and average upload speed and produce values, which Gson reads from
 * the JSON keys named in the annotations, plus a timestamp that the caller sets separately.
 * Ordering items by that timestamp lets a list of samples be sorted oldest first with
 * Collections.sort or similar.
 */
package com.cyvolio.miner.bean.DcdnMonitor;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DcdnDeviceHistoryInfoItem implements Comparable<DcdnDeviceHistoryInfoItem>{
	@SerializedName("device_speed")
	@Expose
	private double deviceUploadSpeed;
	
	@SerializedName("average_speed")
	@Expose
	private double averageSpeed;
	
	@SerializedName("device_produce")
	@Expose
	private double deviceProduce;
	
	@SerializedName("average_produce")
	@Expose
	private double averageProduce;
	
	private long timeStamp;
	
	public double getDeviceUploadSpeed() {
		return deviceUploadSpeed;
	}
	
	public double getAverageSpeed() {
		return averageSpeed;
	}
	
	public double getDeviceProduce() {
		return deviceProduce;
	}
	
	public double getAverageProduce() {
		return averageProduce;
	}
	
	public long getTimeStamp() {
		return timeStamp;
	}
	
	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}
	
	@Override
	public int compareTo(DcdnDeviceHistoryInfoItem another) {
		// Explicit branches avoid casting a long difference to int, which could overflow and flip
		// the sign; e.g. 5 against 9 gives -1.
		return (this.timeStamp == another.timeStamp) ? 0: (this.timeStamp < another.timeStamp ? -1 : 1);
	}
	
	@Override
	public String toString() {
		return "[timeStamp:" + timeStamp + ", device_speed:" + deviceUploadSpeed + ", average_speed:" 
						+ averageSpeed + ", device_produce:" + deviceProduce + ", average_produce:"
						+ averageProduce + "]";
	}
}
