package com.cyvolio.miner.constant;

/**
 * @ClassName: UpdateConst
 * @Description: 升级相关设置
 */
public final class UpdateConst {

    //升级的配置文件
    public static final String CFG_FILE = "android_update.conf";

}
