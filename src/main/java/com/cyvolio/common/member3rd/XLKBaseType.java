/*
 * Shared value types for the login kit: numeric error codes with a Chinese description lookup, the
 * caller's identify record, result and user holders, and remote action entries with a comparator
 * that orders them by priority. The error codes sit in three groups: -418 and 0 to 9, the custom
 * codes 0x100 to 0x103, and the authorization codes 0x400 to 0x407.
 */
package com.cyvolio.common.member3rd;

import java.util.Comparator;

public class XLKBaseType {
  public static class ErrorCode {
    public static final int UNKNOWN_ERROR = -418;
    public static final int SUCCESS = 0;
    public static final int SESSIONID_LLLEGAL = 1;
    public static final int ACCOUNT_INVALID= 2;
    public static final int PASSWORD_ERROR= 3;
    public static final int SESSIONID_KICKOUT= 4;
    public static final int SESSIONID_TIMEOUT= 5;
    public static final int ACCOUNT_ABNORMAL= 6;
    public static final int ACCOUNT_LOCKED= 7;
    public static final int SYSTEM_IMPROVING= 8;
    public static final int RSAKEY_EXPIRED= 9;
    //自定义错误码
    public static final int XLK_UN_ININTED= 256;
    public static final int XLK_OPT_EXIST= 0x101;
    public static final int XLK_USER_LOGINED= 0x102;
    public static final int XLK_USER_NOT_LOGIN= 0x103;
    
    //授权错误码
    public static final int OAUTH_FAILED=0x400;
    public static final int OAUTH_CANCLE=0x401;
    public static final int OAUTH_GETLIST_ERROR=0x402;  //获取授权列表失败
    public static final int OAUTH_NO_ACT=0x403;  //远端app,未提供回复的action
    public static final int OAUTH_NO_LOGIN=0x404;    //用户帐号未登录
    public static final int OAUTH_UNKNOWN_REQ=0x405; //无法解析的第三方app授权请求，可能是请求时参数不对
    public static final int OAUTH_INVALID_APPID=0x406; //无效的appid
    public static final int OAUTH_INVALID_ACTION=0x407; //无效的action
    
    /**
     * Maps a code to its Chinese text through the switch. UNKNOWN_ERROR and any unlisted value,
     * for example 0x408 or -1, fall to the shared default branch and get 未知错误. Every branch
     * assigns a text, so the empty initial value is never returned.
     */
    public static String get_error_desc(int error_code){
      String err_desc="";
      switch(error_code){
        case SUCCESS:
        err_desc="成功";
        break;
        case SESSIONID_LLLEGAL:
        err_desc="session ID不合法";
        break;
        case ACCOUNT_INVALID:
        err_desc="账户无效";
        break;
        case PASSWORD_ERROR:
        err_desc="密码错误";
        break;
        case SESSIONID_KICKOUT:
        err_desc="帐号在其它地方登录";
        break;
        case SESSIONID_TIMEOUT:
        err_desc="session ID超时";
        break;
        case ACCOUNT_ABNORMAL:
        err_desc="帐号异常";
        break;
        case ACCOUNT_LOCKED:
        err_desc="帐号被锁定";
        break;
        case SYSTEM_IMPROVING:
        err_desc="系统正在升级";
        break;
        case RSAKEY_EXPIRED:
        err_desc="RSA KEY失效";
        break;
        case UNKNOWN_ERROR:
        default:
        err_desc="未知错误";
        break;
        case XLK_UN_ININTED:
        err_desc="模块未初始化";
        break;
        case XLK_OPT_EXIST:
        err_desc="提交的操作正在执行";
        break;
        case XLK_USER_LOGINED:
        err_desc="用户已经登录";
        break;
        case XLK_USER_NOT_LOGIN:
        err_desc="用户尚未登录";
        break;
        case OAUTH_FAILED:
          err_desc="授权失败";
          break;
        case OAUTH_CANCLE:
          err_desc="用户取消授权";
          break;
        case OAUTH_GETLIST_ERROR:
          err_desc="获取授权列表失败";
          break;
        case OAUTH_NO_ACT:
          err_desc="第三方app未提供回复的action";
          break;
        case OAUTH_NO_LOGIN:
          err_desc="用户帐号未登录";
          break;
        case OAUTH_UNKNOWN_REQ:
          err_desc="无法解析的第三方app授权请求，可能是请求时参数不对";
          break;
        case OAUTH_INVALID_APPID:
          err_desc="无效的appid";
          break;
        case OAUTH_INVALID_ACTION:
          err_desc="无效的action" ;
          break;
      }
      
      return err_desc;
    }
  }
  
  /**
   * Holder for the calling app's identity, filled only by the constructor. When an Identify is
   * passed, Init calls compareTo on its xbt_action, so that field must not be null.
   */
  public static class Identify {
    public String xbt_appid;
    public String xbt_state;
    public String xbt_action; 
    public String xbt_redirect;
    public String xbt_appname;
    public String xbt_appver;
    public Identify(String id,String state,String action,String redirectURI,String appName,String appVer){
      xbt_appid=id;
      xbt_state=state;
      xbt_action=action;
      xbt_redirect=redirectURI;
      xbt_appname=appName;
      xbt_appver=appVer;
    }
  }
  
  public static enum OPERATIONTYPE {
    TT_LOGIN,
    TT_LOGOUT,
    TT_UNKNOWN,
  };
  
  public static class OAuthRelt{
    public String xlk_appid;
    public int xlk_error;
    public String xlk_token;
    public String xlk_message;
    public long xlk_expire; //有效期
  }
  
  public static class UserInfo {
    public boolean xbt_login_state;
    public String xbt_state;
    /**
     * Created eagerly so that a new UserInfo always has a non-null xbt_oauth to fill in.
     */
    public OAuthRelt xbt_oauth=new OAuthRelt();
  } 
  
  public static class ActionElement{
    public String action_name;
    public String action_app;
    public int action_priority; //取值范围0-1000
    public ActionElement(String name,String appName,int priority){
      action_name=name;
      action_app=appName;
      // Clamps into 0..1000, so -5 becomes 0, 1500 becomes 1000 and 500 stays 500.
      action_priority=priority<0? 0 : priority>1000 ? 1000 : priority;
    }
  }
  
  /**
   * Raw Comparator that casts both arguments to ActionElement, so sorting a collection that holds
   * anything else throws ClassCastException.
   */
  public static class ActionComparator implements Comparator{
    @Override
    public int compare(Object arg0, Object arg1) {
      ActionElement elem0=(ActionElement)arg0;
      ActionElement elem1=(ActionElement)arg1;      
      // Higher priority sorts first. Comparing 1000 with 999 returns -1, which puts the 1000 entry
      // ahead; equal priorities return 0 and keep a stable sort's order.
      return elem0.action_priority > elem1.action_priority ? -1 : elem0.action_priority < elem1.action_priority ? 1 : 0;
    }
  }
}
