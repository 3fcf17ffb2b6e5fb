/*
 * Describes one device as listed in a JSON reply. Gson fills the ids, names, status text, pause
 * and hibernate flags, schedule, ip, model, system and dcdn speed fields. getDeviceStatus folds
 * the status text and the two flags into one Device status code, and getDiskQuata turns the quota
 * text into a number.
 */
package com.cyvolio.miner.bean.Ubus;

import android.util.Log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.cyvolio.miner.bean.Device;
import com.cyvolio.miner.constant.UbusConst;

import java.io.Serializable;
import java.util.List;

public class UbusDevice implements Serializable {
	private static final long serialVersionUID = 5125721557138707694L;
	
	private static final String TAG = "UbusDevice";
	
	@SerializedName("account_id")
	@Expose
	private String account_id;
	
	@SerializedName("device_id")
	@Expose
	private String device_id;
	
	@SerializedName("broker_id")
	@Expose
	private String broker_id;
	
	@SerializedName("device_name")
	@Expose
	private String device_name;
	
	/**
	 * Raw status text, matched against the UbusConst constants in getDeviceStatus.
	 */
	@SerializedName("status")
	@Expose
	private String status;
	
	@SerializedName("paused")
	@Expose
	private boolean isPaused;
	
	@SerializedName("hibernated")
	@Expose
	private boolean isHibernated;

	@SerializedName("account_name")
	@Expose
	private String account_name;
	
	@SerializedName("schedule_hours")
	@Expose
	private List<UbusScheduleItem> scheduleList;
	
	@SerializedName("dcdn_id")
	@Expose
	private String dcdn_id;
	
	@SerializedName("ip")
	@Expose
	private String ip;
	
	@SerializedName("hardware_model") 
	@Expose
	private String hardware_model;
	
	@SerializedName("system_version")
	@Expose
	private String system_version;

	@SerializedName("exception_message")
	@Expose
	private String exception_message;

	@SerializedName("system_name")
	@Expose
	private String system_name;
	
	@SerializedName("dcdn_upload_speed")
	@Expose
	private int dcdnUploadSpeed;
	
	@SerializedName("dcdn_download_speed")
	@Expose
	private int dcdnDownloadSpeed;
	
	/**
	 * Arrives as text; getDiskQuata converts it.
	 */
	@SerializedName("disk_quota")
	@Expose
	private String diskQuata;
	
	public String getAccountId() {
		return account_id;
	}
	
	public String getDeviceName() {
		return device_name;
	}
	
	public String getSystemVersion() {
		return system_version;
	}
	
	public String getDeviceId() {
		return device_id;
	}
	
	public String getHardwareMode() {
		return hardware_model;
	}
	
	public String getAccountName() {
		return account_name;
	}
	
	public boolean isPaused() {
		return isPaused;
	}
	
	// 0: paused, 1: online, 2: offline, 3: exception, 4: sleep
	public int getDeviceStatus() {
		// Starting from online means a status text that matches none of the four constants is
		// reported as online; status must be non-null, since equals is called on it.
		int deviceStatus = Device.DEVICE_ONLINE;
		if(status.equals(UbusConst.DEVICE_STATUS_OFFLINE)) {
			deviceStatus = Device.DEVICE_OFFLINE;
		} else if(status.equals(UbusConst.DEVICE_STATUS_ONLINE)) {
			// Hibernation is checked before pause: online with both flags set gives DEVICE_SLEEP,
			// and online with only paused set gives DEVICE_PAUSE.
			if(isHibernated) {
				deviceStatus = Device.DEVICE_SLEEP;
			} else if(isPaused) {
				deviceStatus = Device.DEVICE_PAUSE; 
			} else {
				deviceStatus = Device.DEVICE_ONLINE;
			}
		} else if(status.equals(UbusConst.DEVICE_STATUS_ABNORMAL)) {
			deviceStatus = Device.DEVICE_ABNORMAL;
		} else if(status.equals(UbusConst.DEVICE_STATUS_SLEEP)) {
			deviceStatus = Device.DEVICE_SLEEP;
		}
		
		return deviceStatus;
	}
	
	public String getBrokerId() {
		return broker_id;
	}
	
	public String getDcdnId() {
		return dcdn_id;
	}
	
	public String getIp() {
		return ip;
	}
	
	public String getExceptionMessage() {
		return exception_message;
	}
	
	public String getSystemName() {
		return system_name;
	}
	
	public int getDcdnUploadSpeed() {
		return dcdnUploadSpeed;
	}
	
	public int getDcdnDownloadSpeed() {
		return dcdnDownloadSpeed;
	}
	
	public long getDiskQuata() {
		// Falls back to 0 when parsing fails: "1024" gives 1024, while null or text such as "12GB"
		// logs an error and gives 0.
		long quota = 0;
		try {
			quota = Long.parseLong(diskQuata);
		} catch (NumberFormatException e) {
			Log.e(TAG, e.getMessage());
		}
		return quota;
	}
	
	public List<UbusScheduleItem> getScheduleList() {
		return scheduleList;
	}

}
