package com.cyvolio.common.member;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 用户信息管理对象。信息包括SessionID，NickName,UserID等。
 * 
 */
public class XLUserInfo implements Serializable
{
    /**
     * Changing this value makes instances serialized earlier unreadable.
     */
    private static final long serialVersionUID = 6388415557093841477L;
    /**
     * Values are stored as Object and converted only when read by the getters below.
     */
    private Map<USERINFOKEY, Object> mapUserInfo = new HashMap<USERINFOKEY, Object>();
    
    public enum USERINFOKEY
	{
	    UserName, // 用户名
	    EncryptedPassword, // 加密密码
	    PasswordCheckNum, // 密码核对码
	    UserID, // 用户ID
	    UserNewNo, // 新会员NO
	    IsSubAccount, //是否是次账号
	    NickName, // 用户昵称
	    Account, // 账号
	    SessionID, // 会话ID
	    JumpKey, // 跳转KEY
	    IsVip, // VIP标识
	    Rank, // 用户等级
	    Order,
	    ExpireDate, // VIP到期时间
	    VasType, // 特权服务类型
	    PayId, // 用户支付ID
	    PayName, // 支付ID名称
	    isExpVip, // 体验VIP标识
        Country, // 国家
        Province, // 省份
        City, // 城市
        IsSpecialNum, //特殊账号标识
        Role, //特殊账号角色
        IsAutoDeduct, //是否自动续费标识
        IsRemind, //是否默认勾选提醒
        TodayScore, //签到所得积分
        AllowScore, //可获得的积分
        PersonalSign, //个性签名
        VipGrow, //成长值
        VipDayGrow, //当天可获得的成长值
        ImgURL, //用户头像URL
        vip_level//VIP等级
		}

    /**
     * 获取用户数据。
     * @param ui 用户信息Key索引。
     */
    public final int getIntValue(USERINFOKEY ui)
    {
	    Object oValue = mapUserInfo.get(ui);
	    // A missing key reads as 0. Any other value is parsed from its toString(), so 12345L gives
	    // 12345, but text that is not a number throws NumberFormatException. So does a number
	    // outside int range, such as "3000000000".
	    return oValue == null ? 0 : Integer.parseInt(oValue.toString());
    }
    
    public final String getStringValue(USERINFOKEY ui)
    {
	    Object oValue = mapUserInfo.get(ui);
	    return oValue == null ? "" : oValue.toString();
    }
    
    public final void putUserData(USERINFOKEY uik, Object value)
    {
        mapUserInfo.put(uik, value);
    }
    
    public boolean userIsLogined()
    {
		// Logged in means a non-empty SessionID and a UserID other than 0. A non-numeric UserID
		// makes this throw rather than return false.
		return !TextUtils.isEmpty(getStringValue(USERINFOKEY.SessionID)) && getIntValue(USERINFOKEY.UserID) != 0;
    }
    
    /**
     * 复制另外一个对象。
     * @param userinfo 信息管理对象。
     */
    public void copyUserData(XLUserInfo userinfo)
    {
        // Clearing first makes this a replacement, not a merge, so keys missing from userinfo are
        // dropped. Passing this object to itself leaves it empty, because its map is cleared
        // before the copy.
        this.mapUserInfo.clear();
        this.mapUserInfo.putAll(userinfo.mapUserInfo);
    }

    /**
     * 清除所有用户数据。
     */
    public final void clearUserData()
    {
        mapUserInfo.clear();
    }
}
