/*
 * Holds crystal and power totals read by Gson from a response. Getters are named after the
 * snake_case fields, and toString prints the values back under their JSON key names.
 */
package com.cyvolio.miner.bean.Dcdn;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DcdnQueryCrystalResp implements Serializable {

    /**
     * A missing key leaves these at 0 or 0.0, so a zero here cannot be told apart from an absent
     * value.
     */
    @SerializedName("TODAY_CRYST")
    @Expose
    private double today_crystal_nums;

    @SerializedName("POWER")
    @Expose
    private int cur_power;

    @SerializedName("YESTERDAY_CRYST")
    @Expose
    private double yesterday_crystal_nums;

    @SerializedName("CUR_CRYST_PROCESS")
    @Expose
    private double cur_crystal_process;

    @SerializedName("USED_CRYST")
    @Expose
    private double used_crystal_nums;

    @SerializedName("HISTORY_CRYST")
    @Expose
    private double history_crystal_nums;

    /**
     * Kept as an int like POWER. DcdnDevice and DcdnQuerySingleDeviceResp also read the same
     * NEXT_HIGH_POWER_SECS key into int fields.
     */
    @SerializedName("NEXT_HIGH_POWER_SECS")
    @Expose
    private int next_high_power_secs;

    public double getToday_crystal_nums() {
        return today_crystal_nums;
    }

    public int getCur_power() {
        return cur_power;
    }

    public double getYesterday_crystal_nums() {
        return yesterday_crystal_nums;
    }

    public double getCur_crystal_process() {
        return cur_crystal_process;
    }

    public double getUsed_crystal_nums() {
        return used_crystal_nums;
    }

    public double getHistory_crystal_nums() {
        return history_crystal_nums;
    }

    public int getNext_high_power_secs() {
        return next_high_power_secs;
    }

    @Override
    public String toString() {
        // The labels reuse the JSON keys exactly, so a logged line can be matched to the raw
        // response field by field.
        return "TODAY_CRYST:" +today_crystal_nums
                +" POWER:"+cur_power
                +" YESTERDAY_CRYST:"+yesterday_crystal_nums
                +" CUR_CRYST_PROCESS:"+cur_crystal_process
                +" USED_CRYST:"+used_crystal_nums
                +" HISTORY_CRYST:"+history_crystal_nums
                +" NEXT_HIGH_POWER_SECS:"+next_high_power_secs;
    }
}
