/*
 * Holds two integers read by Gson from a response, a device count and the IS_WHITE value, which
 * its getters return unchanged.
 */
package com.cyvolio.miner.bean.Dcdn;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DcdnQueryWhiteResp {
    @SerializedName("DEVICE_NUM")
    @Expose
    private int deviceNums;

    @SerializedName("IS_WHITE")
    @Expose
    private int isWhite;

    public int getDeviceNums() {
        return deviceNums;
    }

    public int getIsWhite() {
        return isWhite;
    }
}
