/*
 * Shared string keys, numeric type codes, URLs and an update interval. The fields are public
 * static but not final, so any code can reassign them and every reader then sees the new value.
 * They are not compile-time constants and cannot be used as switch case labels.
 */
package com.cyvolio.miner.constant;

public final class Const {
    // 常量定义
	public static String IS_FIRST_START = "is_first_start";
	public static String USER_ID = "user_id";
	public static String USER_SESSION_ID = "user_session_id";
	public static String USER_WEB_SESSION_ID = "user_web_session_id";
	public static String NICK_NAME = "nick_name";
	public static String USER_ACCOUNT = "user_account";
	public static String USER_PASSWD = "user_passwd";
	public static String USER_ENCRYTED_PASSWD = "user_encryted_passwd";  //加密后的密码
	public static String USER_EMAIL = "user_email";
	public static String PWD_CHECK_NUM = "pwd_check_num";
	public static String USER_AUTO_LOGIN = "user_auto_login";
	public static String LAST_TIME = "last_time";
	public static String DEVICE_ID = "device_id";
	public static String IMG_URL = "img_url";
	/**
	 * The key string is "navc", unlike the other keys, which spell out the constant's name in
	 * lower case.
	 */
	public static String NEW_APP_VERSION_CODE = "navc";

	public static String USER_DCDN_TYPE = "user_dcdn_type";

	/**
	 * -1 marks an unknown type, kept apart from the two real values 0 and 1.
	 */
	public static int DCDN_TYPE_UNKNOWN = -1;
	public static int DCDN_TYPE_BLUE = 0;
	public static int DCDN_TYPE_RED = 1;

	/**
	 * Plain ints, read where they are used, so changing one at runtime changes every later reader.
	 */
	public static int MINE_APP_BUSSNISS_TYPE = 67;
	public static int MONITOR_BUSSNISS_TYPE = 200;

	public static int RED_DCDN_SERVICE_ORIGIN = 7;  //服务来源

	//开发者模式
	public static String DEVELOP_SHOW = "develop_show";
	public static String DEVELOP_USE = "use_develop";
	
	//矿机购买链接
	public static String MINER_BUYING_URL = "http://miner-shop.example";
	
	//矿机断网诊断page
	public static String MINER_OFFLINE_DIAG_URL = "http://miner-guide.example/guide/offline.html";
	
	//矿机绑定二维码链接格式化字符串
	public static String MINER_QRCODE_BINDING_URL_FORMAT = "http://bind-a.example/b?";
	public static String MINER_QRCODE_BINDING_URL_FORMAT2 = "http://bind-b.example/b?";
	
	/**
	 * Both binding URL prefixes end in '?', so a query built with this key, d=<id>, can follow
	 * them directly.
	 */
	public static String MINER_QRCODE_BINDING_URL_PARAM_DEVICEID_KEY = "d";
	
	//矿机绑定链接参数名
	public static String MINER_BINDING_URL_PARAM_FAKE_DEVICEID = "device_id";
	public static String MINER_BINDING_URL_PARAM_SESSIONID = "session_id";
	public static String MINER_BINDING_URL_PARAM_UID = "account_id";
	public static String MINER_BINDING_URL_PARAM_UNAME = "account_name";
	public static String MINER_URL_PARAM_DEVICEID = "device_id";
	
	//redcrystal app 包名
	public static String RED_APP_PACKAGENAME = "com.cyvolio.redcrystalandroid";
	
	//redcrystal app 进程名
	public static String RED_APP_NAME = "redcrystalandroid";
	
	//redcrystal app url
	public static String RED_APP_URL = "https://red-app.example/?r=d";

	//redcrystal app下载URL
	public static String RED_APP_DOWNLOAD_URL = "http://downloads.example/redcrystal/android/redcrystalandroid_release_1.0.5.2200.apk";

	//定时更新数据间隔
	public static int UPDATE_DATA_INTERVAL = 3 * 1000;



}
