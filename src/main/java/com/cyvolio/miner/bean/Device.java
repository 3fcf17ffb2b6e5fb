/*
 * Holds one device's state as DeviceManager merges it from Ubus lists, Dcdn lists and red-crystal
 * summaries, and is serializable so it can be passed whole. Setting the device type also picks its
 * logo drawable, so type and logoId stay linked unless setLogoId is called afterward. The int
 * constants are the type and status codes that DeviceManager and the comparators switch on.
 * Natural ordering uses dcdnId only.
 */
package com.cyvolio.miner.bean;

import com.cyvolio.miner.R;
import com.cyvolio.miner.bean.Ubus.DeviceNetCfg;
import com.cyvolio.miner.bean.Ubus.UbusScheduleItem;

import java.io.Serializable;
import java.util.List;

public class Device implements Serializable, Comparable<Device> {

    /**
     * A fixed UID keeps serialized instances readable after compatible field changes; change it
     * only when old data must be rejected.
     */
    private static final long serialVersionUID = -924327688612519988L;

    /**
     * Type codes; 0 is also the default of an unset int field, so a freshly constructed Device
     * counts as a miner.
     */
    public static final int DEVICE_TYPE_MINER = 0;
    public static final int DEVICE_TYPE_XL_ROUTER = 1;
    public static final int DEVICE_TYPE_MI_ROUTER = 2;
    public static final int DEVICE_TYPE_PC = 3;

    /**
     * Status codes; DeviceManager.getAllDeviceStatus ranks them online, pause, sleep, abnormal,
     * offline when it sums up all devices.
     */
    public static final int DEVICE_PAUSE = 0;
    public static final int DEVICE_ONLINE = 1;
    public static final int DEVICE_OFFLINE = 2;
    public static final int DEVICE_ABNORMAL = 3;
    public static final int DEVICE_SLEEP = 4;

    /**
     * Drawable resource id, written by setDeviceType through setDeviceItemDrawResource.
     */
    private int logoId;
    private int imgStautsId;
    private boolean isPaused;

    private int deviceType;
    /**
     * Map key in DeviceManager and the only field that compareTo uses.
     */
    private String dcdnId;
    private String systemVersion;

    private String deviceId;
    private String deviceName;
    private int deviceStatus;
    private String exceptionMessage;

    private int curDownloadSpeed;
    private int curUploadSpeed;

    private long externalIP;
    private long cacheUpperDiskSizeLimit;
    private long cachedUsedDiskSize;
    private String cacheDir;

    private int loginTime;
    private int offlineTime;
    private int maxUploadSpeed;
    private long diskQuota;

    /**
     * Like scheduleList, it must hold a serializable object at runtime, or serializing this Device
     * throws NotSerializableException.
     */
    private DeviceNetCfg netCfg;

    //crystal info
    private double todayCrystalNums;
    private double historyCrystalNums;
    private double leftCrystalNums;  //迅雷红钻D可用水晶值

    private List<UbusScheduleItem> scheduleList;
    /**
     * Refresh stamp set by DeviceManager.updateUbusDevices; a miner whose stamp differs from the
     * latest round is removed from the manager.
     */
    private long ubusRandom;

    public Device() {
    }

    public int getLogoId() {
        return logoId;
    }

    public void setLogoId(int logoId) {
        this.logoId = logoId;
    }

    public int getImgStautsId() {
        return imgStautsId;
    }

    public void setImgStautsId(int imgStautsId) {
        this.imgStautsId = imgStautsId;
    }

    public int getDeviceType() {
        return deviceType;
    }

    /**
     * Also overwrites logoId, so call setLogoId after this if a different logo is wanted.
     */
    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
        setDeviceItemDrawResource(deviceType);
    }

    public String getDcdnId() {
        return dcdnId;
    }

    public void setDcdnId(String dcdnId) {
        this.dcdnId = dcdnId;
    }

    public void setSystemVersion(String systemVersion) {
        this.systemVersion = systemVersion;
    }

    public String getSystemVersion() {
        return systemVersion;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public int getDeviceStatus() {
        return deviceStatus;
    }

    public void setDeviceStatus(int mStatus) {
        this.deviceStatus = mStatus;
    }

    public int getCurDownloadSpeed() {
        return curDownloadSpeed;
    }

    public void setCurDownloadSpeed(int curDownloadSpeed) {
        this.curDownloadSpeed = curDownloadSpeed;
    }

    public int getCurUploadSpeed() {
        return curUploadSpeed;
    }

    public void setCurUploadSpeed(int curUploadSpeed) {
        this.curUploadSpeed = curUploadSpeed;
    }

    public double getTodayCrystalNums() {
        return todayCrystalNums;
    }

    /**
     * Written by DeviceManager both for blue Dcdn updates and for red today-crystal summaries;
     * whichever runs last wins.
     */
    public void setTodayCrystalNums(double value) {
        todayCrystalNums = value;
    }

    public double getHistoryCrystalNums() {
        return historyCrystalNums;
    }

    public void setHistoryCrystalNums(double value) {
        historyCrystalNums = value;
    }

    public double getLeftCrystalNums(){return leftCrystalNums;}

    public void  setLeftCrystalNums(double leftCrystalNums){this.leftCrystalNums = leftCrystalNums;}

    public void setExceptionMessage(String exceptionMessage) {
        this.exceptionMessage = exceptionMessage;
    }

    public String getExceptionMessage() {
        return exceptionMessage;
    }

    public void setScheduleList(List<UbusScheduleItem> scheduleList) {
        this.scheduleList = scheduleList;
    }

    public List<UbusScheduleItem> getScheduleList() {
        return scheduleList;
    }

    public boolean isPaused() {
        return isPaused;
    }

    public void setPaused(boolean paused) {
        isPaused = paused;
    }

    public long getUbusRandom() {
        return ubusRandom;
    }

    public void setUbusRandom(long ubusRandom) {
        this.ubusRandom = ubusRandom;
    }

    /**
     * Orders by dcdnId. Throws on a null dcdnId.
     */
    @Override
    public int compareTo(Device another) {
        if (dcdnId.equals(another.dcdnId)) {
            return 0;
        }

        // Only the sign of String.compareTo is kept, so results are always -1, 0 or 1.
        if (dcdnId.compareTo(another.dcdnId) < 0) {
            return -1;
        } else {
            return 1;
        }
    }

    /**
     * Maps a type code to its enabled-state logo; any code outside 0 to 3 gets the PC logo.
     */
    private void setDeviceItemDrawResource(int deviceType) {
        switch (deviceType) {
            case DEVICE_TYPE_MINER:
                logoId = R.drawable.miner_logo_enable;
                break;
            case DEVICE_TYPE_XL_ROUTER:
                logoId = R.drawable.router_logo_enable;
                break;
            case DEVICE_TYPE_MI_ROUTER:
                logoId = R.drawable.mi_logo_enable;
                break;
            case DEVICE_TYPE_PC:
                logoId = R.drawable.pc_logo_enable;
                break;
            case 4:
            default:
                logoId = R.drawable.pc_logo_enable;
                break;

        }
    }


    public long getCachedUsedDiskSize() {
        return cachedUsedDiskSize;
    }

    public void setCachedUsedDiskSize(long cachedUsedDiskSize) {
        this.cachedUsedDiskSize = cachedUsedDiskSize;
    }

    public long getExternalIP() {
        return externalIP;
    }

    public void setExternalIP(long externalIP) {
        this.externalIP = externalIP;
    }

    public int getMaxUploadSpeed() {
        return maxUploadSpeed;
    }

    public void setMaxUploadSpeed(int maxUploadSpeed) {
        this.maxUploadSpeed = maxUploadSpeed;
    }

    public String getCacheDir() {
        return cacheDir;
    }

    public void setCacheDir(String cacheDir) {
        this.cacheDir = cacheDir;
    }

    public long getCacheUpperDiskSizeLimit() {
        return cacheUpperDiskSizeLimit;
    }

    public void setCacheUpperDiskSizeLimit(long cacheUpperDiskSizeLimit) {
        this.cacheUpperDiskSizeLimit = cacheUpperDiskSizeLimit;
    }

    public int getLoginTime() {
        return loginTime;
    }

    public void setLoginTime(int loginTime) {
        this.loginTime = loginTime;
    }

    public int getOfflineTime() {
        return offlineTime;
    }

    public void setOfflineTime(int offlineTime) {
        this.offlineTime = offlineTime;
    }

    public DeviceNetCfg getNetCfg() {
        return netCfg;
    }

    public void setNetCfg(DeviceNetCfg netCfg) {
        this.netCfg = netCfg;
    }

    @Override
    public String toString() {
        return "[name:" + deviceName + "][deviceID:" + deviceId + "][dcdnID:" + dcdnId + "][status:" + getDeviceStatus() + "] + [random:" + ubusRandom + "]";
    }

}
