/*
 * Holds the detailed answer for one device as read by Gson. It has the same per-device fields as
 * DcdnDevice, without IS_SAME_NET or PRODUCT_ID, so no device type can be derived here. It adds
 * account values: USERID, USED_CRYST, CRYST_COMPLETE_SECS and USER_LEFT_CRYST. It is a separate
 * class rather than a subclass, and it shares only the status constants of DcdnDevice, which
 * getDeviceStatus uses. All values are read-only through getters once parsed.
 */
package com.cyvolio.miner.bean.Dcdn;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DcdnQuerySingleDeviceResp {

    /**
     * The only string key that identifies the device. If DCDNID is missing, this is null and
     * toString prints "null".
     */
    @SerializedName("DCDNID")
    @Expose
    private String dcdnId;

    @SerializedName("CACHE_USED_SIZE")
    @Expose
    private long cachedUsedDiskSize;

    @SerializedName("NAME")
    @Expose
    private String deviceName;

    /**
     * Held as a long number, as in DcdnDevice, not as text, and toString prints it as that number.
     */
    @SerializedName("EXTERNAL_IP")
    @Expose
    private long externalIP;

    @SerializedName("CUR_CRYST_PROCESS")
    @Expose
    private double curCrystalProcess;

    /**
     * Read it through getDeviceStatus, which maps it onto the DcdnDevice constants.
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

    @SerializedName("YESTERDAY_CRYST")
    @Expose
    private double yesterDayCrystalNums;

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

    /**
     * USERID appears only in this class and DcdnQueryAllDevicesResp; DcdnDevice entries carry no
     * user id.
     */
    @SerializedName("USERID")
    @Expose
    private String userId;

    /**
     * USED_CRYST also appears in DcdnQueryCrystalResp, where it is read as a double too.
     */
    @SerializedName("USED_CRYST")
    @Expose
    private double usedCrystalNums;

    @SerializedName("CRYST_COMPLETE_SECS")
    @Expose
    private int crystCompleteSecs;

    /**
     * The same USER_LEFT_CRYST key appears in DcdnQueryAllDevicesResp, also as a double.
     */
    @SerializedName("USER_LEFT_CRYST")
    @Expose
    private double userLeftCrystalNums;

    @SerializedName("POWER")
    @Expose
    private int curPower;

    @SerializedName("NEXT_HIGH_POWER_SECS")
    @Expose
    private int nextHighPowerSecs;

    @SerializedName("LOGIN_TIME")
    @Expose
    private int loginTime;

    public double getTodayCrystalNums() {
        return todayCrystalNums;
    }

    public double getYesterDayCrystalNums() {
        return yesterDayCrystalNums;
    }

    public double getUserLeftCrystalNums() {
        return userLeftCrystalNums;
    }

    public String getUserId() {
        return userId;
    }

    public String getCacheDir() {
        return cacheDir;
    }

    public int getNextHighPowerSecs() {
        return nextHighPowerSecs;
    }

    public int getOfflineTime() {
        return offlineTime;
    }

    public long getCacheUpperDiskSizeLimit() {
        return cacheUpperDiskSizeLimit;
    }

    public int getCrystCompleteSecs() {
        return crystCompleteSecs;
    }

    public int getLoginTime() {
        return loginTime;
    }

    public int getCurPower() {
        return curPower;
    }

    public double getUsedCrystalNums() {
        return usedCrystalNums;
    }

    public int getCurUploadSpeed() {
        return curUploadSpeed;
    }

    public String getHostName() {
        return hostName;
    }

    public String getDcdnId() {
        return dcdnId;
    }

    public long getCachedUsedDiskSize() {
        return cachedUsedDiskSize;
    }

    public double getHistoryCrystalNums() {
        return historyCrystalNums;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public long getExternalIP() {
        return externalIP;
    }

    public double getCurCrystalProcess() {
        return curCrystalProcess;
    }

    /**
     * This is the same mapping as DcdnDevice.getDeviceStatus: codes 0 to 4 map to themselves, and
     * anything else becomes 1 (running). Keep both in step if the codes change.
     */
    public int getDeviceStatus() {
        int standard_status;
        if (deviceStatus == 2) {
            standard_status = DcdnDevice.DEVICE_OFFLINE;
        } else if (deviceStatus == 1) {
            standard_status = DcdnDevice.DEVICE_RUNNING;
        } else if (deviceStatus == 3) {
            standard_status = DcdnDevice.DEVICE_ABNORMAL;
        } else if (deviceStatus == 0) {
            standard_status = DcdnDevice.DEVICE_PAUSE;
        } else if (deviceStatus == 4) {
            standard_status = DcdnDevice.DEVICE_SLEEP;
        } else {
            // Falling back to running means an unrecognized code such as 9 shows the device as
            // active rather than unknown, and callers get no sign that the code was unmapped.
            standard_status = DcdnDevice.DEVICE_RUNNING;
        }
        return standard_status;
    }

    public int getCurDownloadSpeed() {
        return curDownloadSpeed;
    }

    public int getMaxUploadSpeed() {
        return maxUploadSpeed;
    }


    @Override
    public String toString() {
        // Prints deviceStatus raw, so for codes outside 0 to 4 the text differs from
        // getDeviceStatus. It follows DcdnDevice.toString without isSameNet and leaves out userId,
        // usedCrystalNums, crystCompleteSecs and userLeftCrystalNums.
        return "{ dcdnId:" + dcdnId
                + " cacheUsedSize:" + cachedUsedDiskSize
                + " deviceName:" + deviceName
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
