/*
 * Models one time slot of a mining schedule: an hour range from..to, a mode type, and
 * upload/download speed parameters, all mapped by Gson through @Expose names. Items sort by start
 * hour and format their hours as HH:00 strings for display. They also map a type to a string
 * resource, and can copy their values into another item or be compared with one.
 */
package com.cyvolio.miner.bean.Ubus;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.cyvolio.miner.R;

import java.io.Serializable;

public class UbusScheduleItem implements java.io.Serializable, Comparable<UbusScheduleItem> {
    public static final String MINE_TYPE_AUTOMATIC = "automatic";// 自动
    public static final String MINE_TYPE_UNLIMIT = "unlimit";    // 不限
    public static final String MINE_TYPE_MANUAL = "manual";      // 限速
    /**
     * Equals 100 * 1024 * 1024 = 104857600.
     */
    public static final int MINE_UNLIMIT_SPEED = 100 * 1024 * 1024;      // value for unlimit speed

    private static final long serialVersionUID = -377497784426570054L;

    @Expose
    @SerializedName("type")
    private String type = MINE_TYPE_UNLIMIT;

    @Expose
    @SerializedName("from")
    private int from;

    @Expose
    @SerializedName("to")
    private int to;

    @Expose
    @SerializedName("params")
    private Params params = new Params();

    public int getFrom() { return from; }
    public void setFrom(int from) { this.from = from; }
    public int getTo() { return to; }
    public void setTo(int to) { this.to = to; }

    public String getType() { return type; }
    public void setType(String type) {
        this.type = type;
    }
    /**
     * Uses the argument, not this item's type. The argument must be non-null, and any value other
     * than the three type constants maps to the unknown-type resource.
     */
    public int translateMineTypeName(String type) {
        if (type.equals(MINE_TYPE_UNLIMIT)) {
            return R.string.miner_schedule_type_unlimit;
        }
        else
        if (type.equals(MINE_TYPE_MANUAL)) {
            return R.string.miner_schedule_type_manual;
        }
        else
        if (type.equals(MINE_TYPE_AUTOMATIC)) {
            return R.string.miner_schedule_type_qos;
        }

        return R.string.miner_schedule_type_unknown;
    }

    public Params getParams() { return params; }

    public int getUploadSpeedLimit() { return params.uploadSpeed; }
    public void setUploadSpeedLimit(int speed) { params.uploadSpeed = speed; }

    public int getDownloadSpeedLimit() { return params.downloadSpeed; }
    public void setDownloadSpeedLimit(int speed) { params.downloadSpeed = speed; }

    /**
     * Pads single-digit hours with a leading zero: from 7 gives "07:00", from 13 gives "13:00".
     */
    public String getFromTime() { return (from >= 10) ? (from + ":00") : ("0" + from + ":00"); }

    public String getToTime() { return (to >= 10) ? (to + ":00") : ("0" + to + ":00"); }

    public String getTimeSection() {
        return getFromTime() + " - " + getToTime();
    }

    /**
     * Example: from 8 and to 18 with default fields gives {08:00 - 18:00, type:unlimit,
     * params:{upload_speed:5120, download_speed:5120}}.
     */
    public String toString() {
        return "{" + getTimeSection()
                + ", type:" + type
                + ", params:" + params.toString()
                + "}";
    }

    /**
     * Orders ascending by start hour; items with equal from compare as 0 whatever their end or
     * type.
     */
    public int compareTo(UbusScheduleItem item) {
        return from - item.from;
    }

    /**
     * Speeds count only when both items are manual. Otherwise, two items with the same range and
     * type match even if their stored speeds differ.
     */
    public boolean equals(UbusScheduleItem item) {
        if (type.equals(MINE_TYPE_MANUAL) && item.getType().equals(MINE_TYPE_MANUAL)) {
            return (from == item.getFrom())
                    && (to == item.getTo())
                    && (params.uploadSpeed == item.getUploadSpeedLimit())
                    && (params.downloadSpeed == item.getDownloadSpeedLimit());
        }
        else {
            return (from == item.getFrom())
                    && (to == item.getTo())
                    && (type.equals(item.getType()));
        }
    }

    /**
     * Writes values into the target's own fields and its own Params, so the two items share no
     * Params object afterwards.
     */
    public void copyTo(UbusScheduleItem item) {
        item.setFrom(from);
        item.setTo(to);
        item.setType(type);
        item.setUploadSpeedLimit(params.uploadSpeed);
        item.setDownloadSpeedLimit(params.downloadSpeed);
    }

    /*
     * 限速：manual, {"upload_speed": 30, "download_speed": 40},单位k
     * 不限： unlimit， 无需params
     * 自动： automatic， 无需params，等于设备上动态的单位自动时间内的服务器配置
     *
     * */
    private class Params implements Serializable {
        private static final long serialVersionUID = -1250373613993515444L;

        /**
         * Both speeds default to 5 * 1024 = 5120.
         */
        @Expose
        @SerializedName("upload_speed")
        public int uploadSpeed = 5 * 1024;

        @Expose
        @SerializedName("download_speed")
        public int downloadSpeed = 5 * 1024;

        public String toString() {
            return "{" + "upload_speed:" + Integer.toString(uploadSpeed)
                    + ", download_speed:" + Integer.toString(downloadSpeed)
                    + "}";
        }
    }
}
