/*
 * Gson annotations map each private field to a key of one device entry in a JSON response, and the
 * values are then read back only through getters, since there are no setters. Most getters return
 * the stored value as is. getDeviceStatus and getDeviceType instead translate the raw ON_OFF_STATE
 * and PRODUCT_ID numbers into the status constants declared here and the type constants of Device.
 * Keys missing from the JSON leave their fields at Java defaults, 0 or null.
 */
package com.cyvolio.miner.bean.Dcdn;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.cyvolio.miner.bean.Device;

import java.io.Serializable;

public class DcdnDevice implements Serializable{
    /**
     * The fixed value keeps Java serialization of stored or passed instances compatible after
     * fields are added or reordered.
     */
    private static final long serialVersionUID = -217229950481479052L;

    @SerializedName("DCDNID")
    @Expose
    private String dcdnId;

    @SerializedName("CACHE_USED_SIZE")
    @Expose
    private long cachedUsedDiskSize;

    @SerializedName("NAME")
    @Expose
    private String deviceName;

    @SerializedName("IS_SAME_NET")
    @Expose
    private int isSameNet;

    @SerializedName("YESTERDAY_CRYST")
    @Expose
    private double yesterDayCrystalNums;

    @SerializedName("EXTERNAL_IP")
    @Expose
    private long externalIP;

    @SerializedName("CUR_CRYST_PROCESS")
    @Expose
    private double curCrystalProcess;

    /**
     * Holds the raw code as sent. Read it through getDeviceStatus, because this field and toString
     * keep an unmapped value such as 7 as it is.
     */
    @SerializedName("ON_OFF_STATE")
    @Expose
    private int deviceStatus;

    @SerializedName("CUR_DEPLOY_SPEED")
    @Expose
    private int curDownloadSpeed;

    @SerializedName("CUR_UPLOAD_SPEED")
    @Expose
    private int curUploadSpeed;

    @SerializedName("TODAY_CRYST")
    @Expose
    private double todayCrystalNums;

    @SerializedName("HISTORY_CRYST")
    @Expose
    private double historyCrystalNums;

    @SerializedName("MAX_UPLOAD_SPEED")
    @Expose
    private int maxUploadSpeed;

    @SerializedName("CACHE_DIR")
    @Expose
    private String cacheDir;

    @SerializedName("HOST_NAME")
    @Expose
    private String hostName;

    @SerializedName("OFFLINE_TIME")
    @Expose
    private int offlineTime;

    @SerializedName("CACHE_UPPER_LIMIT")
    @Expose
    private long cacheUpperDiskSizeLimit;

    @Expose
    @SerializedName("PRODUCT_ID")
    private int productId;

    @Expose
    @SerializedName("POWER")
    private int curPower;

    @Expose
    @SerializedName("NEXT_HIGH_POWER_SECS")
    private int nextHighPowerSecs;

    @Expose
    @SerializedName("LOGIN_TIME")
    private int loginTime;



    //是否正常运行
    public static final int DEVICE_PAUSE = 0;

    /**
     * These five values are what getDeviceStatus returns. They equal the raw ON_OFF_STATE codes 0
     * to 4 they come from, so only out-of-range codes are changed by the mapping.
     */
    public static final int DEVICE_RUNNING = 1;

    public static final int DEVICE_OFFLINE = 2;

    public static final int DEVICE_ABNORMAL = 3;

    public static final int DEVICE_SLEEP = 4;


    public int getLoginTime() {
        return loginTime;
    }

    public int getNextHighPowerSecs() {
        return nextHighPowerSecs;
    }

    public String getDcdnId() {
        return dcdnId;
    }

    public long getCachedUsedDiskSize() {
        return cachedUsedDiskSize;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public int getIsSameNet() {
        return isSameNet;
    }

    public double getYesterDayCrystalNums() {
        return yesterDayCrystalNums;
    }

    public long getExternalIP() {
        return externalIP;
    }

    public double getCurCrystalProcess() {
        return curCrystalProcess;
    }

    /**
     * Maps the raw code by direct comparison. Codes 0 to 4 come back unchanged; for example, 2
     * gives DEVICE_OFFLINE, which is also 2. Any other code, such as 7 or -1, is reported as
     * DEVICE_RUNNING rather than rejected. DcdnQuerySingleDeviceResp repeats this mapping, so a
     * new code must be added in both places.
     */
    public int getDeviceStatus() {
        int standard_status;
        if (deviceStatus == 2) {
            standard_status = DEVICE_OFFLINE;
        } else if (deviceStatus == 1) {
            standard_status = DEVICE_RUNNING;
        } else if (deviceStatus == 3) {
            standard_status = DEVICE_ABNORMAL;
        } else if (deviceStatus == 0) {
            standard_status = DEVICE_PAUSE;
        } else if (deviceStatus == 4) {
            standard_status = DEVICE_SLEEP;
        } else {
            standard_status = DEVICE_RUNNING;
        }
        return standard_status;
    }

    public int getCurDownloadSpeed() {
        return curDownloadSpeed;
    }

    public int getCurUploadSpeed() {
        return curUploadSpeed;
    }

    public double getTodayCrystalNums() {
        return todayCrystalNums;
    }

    public double getHistoryCrystalNums() {
        return historyCrystalNums;
    }

    public int getMaxUploadSpeed() {
        return maxUploadSpeed;
    }

    public String getCacheDir() {
        return cacheDir;
    }

    public String getHostName() {
        return hostName;
    }

    public int getOfflineTime() {
        return offlineTime;
    }

    public long getCacheUpperDiskSizeLimit() {
        return cacheUpperDiskSizeLimit;
    }

    public int getCurPower() {
        return curPower;
    }

    // Maps the product id to a device type code; unknown ids fall back to 3
    public int getDeviceType() {
        int standard_type;
        // Product ids are grouped into four Device types; for example, 401 and 321 both give
        // DEVICE_TYPE_MINER. An id outside every group, such as 999, takes the last branch and
        // gets DEVICE_TYPE_PC, so from the returned value it cannot be told apart from 110, 210 or
        // 121.
        if (productId == 110 || productId == 210 || productId == 121) {
            standard_type = Device.DEVICE_TYPE_PC;
        } else if (productId == 401 || productId == 321) {
            standard_type = Device.DEVICE_TYPE_MINER;
        } else if (productId == 201 || productId == 221) {
            standard_type = Device.DEVICE_TYPE_XL_ROUTER;
        } else if (productId == 301 || productId == 421) {
            standard_type = Device.DEVICE_TYPE_MI_ROUTER;
        } else {
            standard_type = Device.DEVICE_TYPE_PC;
        }
        return standard_type;
    }

    @Override
    public String toString() {
        // Dumps every field, with deviceStatus printed as the raw ON_OFF_STATE code rather than
        // the mapped value. A code of 7 therefore shows as 7 here while getDeviceStatus returns 1.
        // The output is a readable dump, not JSON.
        return "{ dcdnId:" + dcdnId
                + " cacheUsedSize:" + cachedUsedDiskSize
                + " deviceName:" + deviceName
                + " isSameNet:" + isSameNet
                + " yesterdayCryst:" + yesterDayCrystalNums
                + " externalIP:" + externalIP
                + " curCrystalProcess:" + curCrystalProcess
                + " on_off_state:" + deviceStatus
                + " curDeploySpeed:" + curDownloadSpeed
                + " curUploadSpeed:" + curUploadSpeed
                + " todayCryst:" + todayCrystalNums
                + " historyCyrst:" + historyCrystalNums
                + " maxUploadSpeed:" + maxUploadSpeed
                + " cacheDir:" + cacheDir
                + " hostName:" + hostName
                + " offlineTime:" + offlineTime
                + " cacheUppderLimit:" + cacheUpperDiskSizeLimit
                + " power:" + curPower
                + " NextHighPowerSecs:" + nextHighPowerSecs
                + " loginTime:"+loginTime + " }";
    }
}
