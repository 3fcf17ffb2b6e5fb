package com.cyvolio.miner.constant;

/**
 * @ClassName: UbusConst
 * @Description: ubus消息字段
 */
public final class UbusConst {
    //设备状态
    public static String DEVICE_STATUS_ONLINE = "online";    //在线
    public static String DEVICE_STATUS_OFFLINE = "offline";  //离线
    public static String DEVICE_STATUS_ABNORMAL = "exception";   //异常
    public static String DEVICE_STATUS_SLEEP = "sleep";  //休眠模式


    /**
     * A dcdn id made of 24 zero characters, used as the empty id.
     */
    public static String DEVICE_EMPTY_DCDN_ID = "000000000000000000000000";

}
