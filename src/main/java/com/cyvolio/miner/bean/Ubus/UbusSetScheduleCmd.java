/*
 * Builds the schedule-update request. The caller's list is stored in a parameter object serialized
 * under "hours", the same key the schedule response reads, and setParams appends that object after
 * the inherited parameters.
 */
package com.cyvolio.miner.bean.Ubus;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UbusSetScheduleCmd extends UbusBaseCmd {
    private FunctionParams functionParams = new FunctionParams();

    public class FunctionParams {
        @Expose
        @SerializedName("hours")
        private List<UbusScheduleItem> scheduleList;

        /**
         * Keeps the given list itself, not a copy.
         */
        public void setScheduleList(List<UbusScheduleItem> scheduleList) { this.scheduleList = scheduleList; }
    }

    public void setParams() {
        super.setParams();

        params.add(functionParams);
    }

    public void setScheduleList(List<UbusScheduleItem> scheduleList) {
        functionParams.setScheduleList(scheduleList);
    }
}
