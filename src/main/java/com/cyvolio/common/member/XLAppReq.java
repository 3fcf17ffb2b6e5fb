/*
 * Plain holder for a third-party app's authorization request; UserOAuthTask fills app_error and
 * app_oau when the authorization reply arrives.
 */
package com.cyvolio.common.member;

/**
 * 第三方应用的授权请求，以及授权后回复它的结果。
 */
public class XLAppReq {
	public String app_key;
	public String app_action; // 回复第三方应用时使用的action
	public String app_package; // 第三方应用的包名，只回复给它
	public String app_redirect;
	public String app_name;
	public String app_ver;
	public int app_cookie;
	public String app_state;
	public int app_error; // 授权结果错误码
	public XLOAuthInfo app_oau; // 授权成功时的令牌
}
