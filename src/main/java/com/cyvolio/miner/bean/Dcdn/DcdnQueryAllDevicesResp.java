/*
 * Holds the account-wide answer read by Gson: crystal totals plus one DcdnDevice for each entry of
 * DEVICE_INFO. toString renders all of it as one line of text.
 */
package com.cyvolio.miner.bean.Dcdn;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DcdnQueryAllDevicesResp{

    @SerializedName("LEFT_CRYST")
    @Expose
    private int leftCrystalNums;

    /**
     * DEVICE_NUM is stored as sent and is never checked against the size of devicesList, which may
     * hold a different count or be null.
     */
    @SerializedName("DEVICE_NUM")
    @Expose
    private int deviceNums;

    @SerializedName("USER_LEFT_CRYST")
    @Expose
    private double userLeftCrystalNums;

    @SerializedName("CUR_CRYST_PROCESS")
    @Expose
    private double curCrystalProcess;

    @SerializedName("USERID")
    @Expose
    private String userId;

    /**
     * Left null when DEVICE_INFO is absent.
     */
    @SerializedName("DEVICE_INFO")
    @Expose
    private List<DcdnDevice> devicesList;

    public int getLeftCrystalNums() {
        return leftCrystalNums;
    }

    public int getDeviceNums() {
        return deviceNums;
    }

    public double getUserLeftCrystalNums() {
        return userLeftCrystalNums;
    }

    public double getCurCrystalProcess() {
        return curCrystalProcess;
    }

    public String getUserId() {
        return userId;
    }

    public List<DcdnDevice> getDevicesList() {
        return devicesList;
    }

    @Override
    public String toString() {
        // Builds the device part first. With a null or empty list it stays " [ ]". With two
        // devices it becomes " [{...}{...} ]", since each DcdnDevice.toString is appended with no
        // separator.
        String device_info=" [";
        if(devicesList!=null){
            for(DcdnDevice item:devicesList){
                device_info =device_info+item.toString();
            }
        }
        device_info = device_info+" ]";
        return "LEFT_CRYST:" + leftCrystalNums
                + " DEVICE_NUM:" + deviceNums
                + " USER_LEFT_CRYST:" + userLeftCrystalNums
                + " CUR_CRYST_PROCESS:" + curCrystalProcess
                + " userId:" + userId
                + " device_info:" + device_info;
    }
}
