package com.cyvolio.common.member;

import java.util.List;

/**
 * 用户事件监听器。对用户事件监听包含一系列回调函数，子类通过重写这些函数实现对用户事件的监听。
 * 
 */
public abstract class XLOnUserListener {
	/**
	 * 用户登录响应。
	 * @param errorCode 登陆错误码
	 * @param userinfo 登陆用户信息
	 * @param Userdata 加入登陆请求时提供的用户数据
	 * @param errorDesc 错误描述信息   
	 */
	public boolean onUserLogin(int errorCode, XLUserInfo userinfo, Object Userdata, String errorDesc) {
		// Every default callback does nothing and returns true, so a subclass overrides only the
		// events it needs.
		return true;
	}

	/**
	 * sessionid登陆响应。
	 * @param errorCode 登陆错误码
	 * @param errorDesc 错误描述信息 
	 * @param userinfo 登陆用户信息
	 * @param Userdata 用户数据 
	 */
	public boolean onUserSessionidLogin(int errorCode, String errorDesc, XLUserInfo userinfo, Object Userdata) {
		return true;
	}
	
	/**
	 * 用户登出。
	 * @param errorCode 返回代码
	 * @param userinfo 登陆用户信息
	 * @param Userdata 用户数据
	 */
	public boolean onUserLogout(int errorCode, XLUserInfo userinfo, Object Userdata) {
		return true;
	}

	/**
	 * 请求用户信息捕获。
	 * @param errorCode 返回代码
	 * @param reqInfoKeyList 加入请求时提供的请求Key列表
	 * @param curentUserObj 当前用户信息          
	 * @param Userdata 用户数据
	 */
	public boolean onUserInfoCatched(int errorCode, List<XLUserInfo.USERINFOKEY> reqInfoKeyList, 
			XLUserInfo curentUserObj, Object Userdata) {
		return true;
	}

	/**
	 * 用户验证码图片更新
	 * @param errorCode 错误代码  
	 * @param verifyKey 验证KEY，更新图片获取时返回。 
	 * @param imageType 图片类型
	 * @param imageContent 图片内容
	 * @param Userdata 用户数据
	 */
	public boolean onUserVerifyCodeUpdated(
			int errorCode, String verifyKey, int imageType, byte[] imageContent, Object Userdata) {
		return true;
	}
	
	public boolean onUserActivated(
			int errorCode, XLUserInfo curentUserObj, Object Userdata, String errorDesc) {
		return true;
	}
	
	public boolean onHighSpeedCatched(
			int errorCode, XLUserInfo curentUserObj, xl_hspeed_capacity hcap, Object userdata) {
		return true;
	}
	
	public boolean onLixianCatched(
			int errorCode, XLUserInfo curentUserObj, xl_lixian_capacity lcap, Object userdata) {
		return true;
	}
	
	public boolean onOAuthListCatched(
			int errorCode, 
			String appkey,
			String appname,
			String applogo,
			List<XLUserScope> scopeList,
			Object userdata) {
		return true;
	}
	
	public boolean onOAuthCatched(
			int errorCode, 
			String appkey,
			XLOAuthInfo oauthinfo,
			Object userdata) {
		return true;
	}
}
