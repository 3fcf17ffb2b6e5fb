/*
 * Integer device-type codes, each value distinct. Unlike those in Const, these are final, so they
 * are compile-time constants that can serve as switch case labels. The codes prefixed RED (121,
 * 221, 321, 421) all end in 21.
 */
package com.cyvolio.miner.constant;

/**
 * @ClassName: DcdnConst
 * @Description: 设备类型常量
 */
public final class DcdnConst {

    public static final int DEVICE_PC_NORMAL = 110;

    public static final int DEVICE_XUNLEI_ROUTER = 201;


    public static final int DEVICE_PC_IDC = 210;

    public static final int DEVICE_XIAOMI_ROUTER = 301;

    public static final int DEVICE_MINER = 401;

    public static final int DEVICE_RED_PC = 121;

    public static final int DEVICE_RED_XUNLEI_ROUTER = 221;

    public static final int DEVICE_RED_MINER = 321;

    public static final int DEVICE_RED_XIAOMI_ROUTER = 421;




}
