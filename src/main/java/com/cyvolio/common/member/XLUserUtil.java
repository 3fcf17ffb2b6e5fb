/*
 * Acts as one process-wide entry point that builds user tasks (password and session login, logout,
 * user info, capacity queries, verify code, activation, OAuth), commits them, and passes their
 * results to listeners. Init must first succeed on a thread with a Looper: it creates the Handler,
 * starts the HTTP proxy and registers the keep-alive alarm receiver, and Uninit reverses this.
 * Results go first to the task's own listener through notifyListener, then, if that allows it, to
 * every globally attached listener in turn. Requests from other apps are stored by app id, read
 * from an incoming Intent and answered by starting an activity in the requesting package.
 */
package com.cyvolio.common.member;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.cyvolio.common.encrypt.MD5;
import com.cyvolio.common.httpclient.AsyncHttpClient;
import com.cyvolio.common.httpclient.BaseHttpClient;
import com.cyvolio.common.member.base.AsyncHttpProxy;
import com.cyvolio.common.member.task.UserGetUserInfoTask;
import com.cyvolio.common.member.task.UserLoginTask;
import com.cyvolio.common.member.task.UserLogoutTask;
import com.cyvolio.common.member.task.UserOAuthGetListTask;
import com.cyvolio.common.member.task.UserOAuthTask;
import com.cyvolio.common.member.task.UserPingTask;
import com.cyvolio.common.member.task.UserSessionidLoginTask;
import com.cyvolio.common.member.task.UserTask;
import com.cyvolio.common.member.task.UserVerifyCodeTask;
import com.cyvolio.common.member.task.user_get_high_speed_capacity;
import com.cyvolio.common.member.task.user_get_lixian_capacity;
import com.cyvolio.common.member3rd.XLKBaseType;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 
 * 用户信息管理<br>
 * 1 管理用户操作Task提供接口。<br> 
 */
@SuppressLint("UseSparseArrays")
public class XLUserUtil {
	/**
	 * Created eagerly when the class loads; getInstance is the only way to reach it, since the
	 * constructor is private.
	 */
	private static final XLUserUtil s_instance = new XLUserUtil();
	public static final int KEEPLIVE_REQUEST = 4;
	public static final int LOGIN_REQUEST = 1;
	public static final int LOGIN_SESSIONID_REQUEST = 2;
	public static final int LOGINOUT_REQUEST = 3;
	public static final int GETUSERINFO_REQUEST = 6;
	public static final int VERIFYCODE_REQUEST = 5;	
	public static final int PORTAL_REQUEST = 7;
	public static final int PINGLIVE_REQUEST = 8;
	public static final int HSPEED_REQUEST = 9;
	public static final int LIXIAN_REQUEST = 10;
	/**
	 * Values for Message.what; they are only compared inside handleMessage, so they live apart
	 * from the request constants above.
	 */
	private final int COMMITTASK_MSG = 10;
	private final int NOTIGLOBALLISTENER_MSG = 11;
	/**
	 * Guarded by the synchronized attach/detach methods, and read by index while global
	 * notifications are delivered.
	 */
	private List<XLOnUserListener> listListener = new LinkedList<XLOnUserListener>();
	private int iBusinessType;
	/**
	 * The one shared user object handed out by getCurrentUser; tasks reach it through this class.
	 */
	private XLUserInfo userCurUser = new XLUserInfo();
	private String m_version;
	private String verifyCodeUrl = "http://captcha.example/image?t=MDA";
	private Context mContext;
    /**
     * One ping task is reused for every alarm tick with work type 0, while activateUser builds a
     * new ping task with work type 1.
     */
    private UserPingTask taskKeepAlive = new UserPingTask(this);
    private AsyncHttpProxy mHttpProxy = AsyncHttpProxy.getInstance();
    /**
     * Default is 300000 ms; a positive period passed to setKeepAlive replaces it for all later
     * alarms.
     */
    private int ikeepAlivePeriod = 5 * 60 * 1000; // 默认ping keeplive包5分钟
    private PendingIntent pendingKeepLiveIntent = null;
    final String KEEP_LIVE_ACTION = "com.cyvolio.downloadprovider.vip.keepLiveTimerAlarm";
    private BroadcastReceiver timerRecever = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The business type suffix must match the action built in Init; with business type 3
			// only KEEP_LIVE_ACTION + "3" starts a ping.
			if (action.equals(KEEP_LIVE_ACTION + String.valueOf(iBusinessType))) {
	            taskKeepAlive.putWorkType(0);
				taskKeepAlive.execute();
				XLLog.i("UserUtil", "guang bo");
			}
		}
    };
	
	private boolean isInit;
	private boolean isUninit;
	private String sClientVersion;
	private String sPeerid;
	
	private Handler handler;
	
    // 用于存储第三方应用的请求
	private Map<String,XLAppReq> appIdToAction = new HashMap<String,XLAppReq>();
    
	/**
	 * Defaults that stand until Init runs; the HTTP client stays null until it is set or
	 * getHttpClient creates one.
	 */
	private XLUserUtil() {		
		m_version = "${version}.${svntag}";
		handler = null;	    	
		iBusinessType = 0;		
		mContext = null;
		isInit = false;
		isUninit = false;
		sClientVersion = "1.0.0";
		sPeerid = "ABCDEFGHIJK";
		this.m_httpclient  = null;
	}
	
	public static XLUserUtil getInstance() {
		return s_instance;
	}

	@SuppressLint("HandlerLeak")
	public boolean Init(Context context, int businessType, String clientVersion, String peerid) {
		boolean result = false;
		// A second Init without Uninit, or a call from a thread without a Looper, returns false
		// and changes nothing.
		if (!isInit && null != Looper.myLooper() ) {
			XLLog.i("UserUtil", "init");			
			isInit = true;
			isUninit = false;
			this.iBusinessType = businessType;
			this.sClientVersion = clientVersion;
			this.sPeerid = peerid;
			mContext = context;
			// The Handler is bound to the calling thread's Looper, so messages queued by
			// sendMessage are handled on that thread.
			handler = new Handler() {    			
    			@Override
    			public void handleMessage(Message msg) {
    				XLUserUtil.this.handleMessage(msg);
    			}};	
			mHttpProxy.init(context, businessType, clientVersion);
		    IntentFilter alarmFilter = new IntentFilter();
		    String timer_recever_intent = KEEP_LIVE_ACTION + String.valueOf(businessType);
		    Intent intent = new Intent(timer_recever_intent);
		    // setKeepAlive schedules and cancels this same PendingIntent, and Uninit cancels it,
		    // so these need a successful Init first.
		    pendingKeepLiveIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		    XLLog.i("TEST", "Init threadid = " + String.valueOf(Thread.currentThread().getId()) + " pendingKeepLiveIntent:" + pendingKeepLiveIntent.toString() );
		    alarmFilter.addAction(timer_recever_intent);
		    alarmFilter.setPriority(Integer.MAX_VALUE);  // 数字越大优先级别越高
		    mContext.registerReceiver(timerRecever, alarmFilter);	        
			result= true;
		}	
		return result;
	}
	
	private BaseHttpClient m_httpclient;
	/**
	 * 设置要使用的第三方库HttpClient
	 * 
	 */
	public void setHttpClient(BaseHttpClient  httpclient) {
		m_httpclient = httpclient;
	}
	/**
	 * Lazily creates an AsyncHttpClient on first use when none was set.
	 */
	public BaseHttpClient getHttpClient() {
		if (null == m_httpclient) {
			m_httpclient = new AsyncHttpClient();
		}
		return m_httpclient;
	}
	
	
	/**
	 * Relies on Init having set mContext and pendingKeepLiveIntent; once it has run, later calls
	 * return false until Init runs again.
	 */
	public boolean Uninit(){
		boolean result = false;
		if (!isUninit){
			XLLog.i("UserUtil", "uinit");			
			isUninit = true;
			isInit = false;
			mHttpProxy.uinit();
			mContext.unregisterReceiver(timerRecever);
            pendingKeepLiveIntent.cancel();
            setKeepAlive(false, 0);
			result= true;
		}
		return result;
	}
	
	/**
	 * Init's result is ignored, so on a repeated call only the Intent is processed; returns the
	 * accepted app id or null.
	 */
	public String X3rdInitLoginEnv(Context context, Intent intent, int businessType, String clientVersion, String peerid){
		this.Init(context, businessType, clientVersion, peerid);
		return X3rdAcceptFromRemoteApplication(intent);
	}
	
	public int X3rdGetOAuthList(XLOnUserListener listen, String app_key, 
			Object userdata){
		UserOAuthGetListTask task = new UserOAuthGetListTask(this);
		task.initTask();
		task.putUserData(userdata);
		task.setAppKey(app_key);
		task.attachListener(listen);		
		return commitTask(task);		
	}	
	
	public int X3rdUserOAuth(XLOnUserListener listen, String app_key, List<Integer> scope,
			Object userdata){
		UserOAuthTask task = new UserOAuthTask(this);
		task.initTask();
		task.setAppKey(app_key);
		task.setScopeList(scope);
		task.putUserData(userdata);
		task.attachListener(listen);		
		return commitTask(task);
	}		

	/**
	 * Returns 0 on success, OAUTH_UNKNOWN_REQ when no request is stored for the id, or
	 * OAUTH_NO_ACT when no activity takes the Intent.
	 */
	public int X3rdRespToRemoteApplication(String app_id){
		int ret_code = 0;
		XLAppReq req = X3rdGetAppReq(app_id);
		if ( req == null )
		{
			ret_code = XLKBaseType.ErrorCode.OAUTH_UNKNOWN_REQ;
		}
		else
		{
			int app_error = req.app_error;
			Bundle bundle = new Bundle();
			bundle.putInt("xlk_error", app_error);
			bundle.putString("xlk_flag", "xlk_resp_to_remote_app");
			bundle.putString("xlk_appid", app_id);
			bundle.putInt("xlk_cookie", req.app_cookie);
			bundle.putString("xlk_state", req.app_state);
			// Token, expiry and message are sent only for a zero error code with OAuth data
			// present; otherwise only the error and echo fields go back.
			if ( app_error == 0 && null != req.app_oau)
			{
				bundle.putString("xlk_token", req.app_oau.oau_token);
				bundle.putLong("xlk_expire", req.app_oau.oau_expires);
				bundle.putString("xlk_message", req.app_oau.oau_message);
				bundle.putString("xlk_username", "");
			}
			Intent intent = new Intent(req.app_action);
			intent.setPackage(req.app_package);
			intent.putExtras(bundle);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				getContext().startActivity(intent);
			} catch (ActivityNotFoundException e) {
				e.getStackTrace();
				ret_code = XLKBaseType.ErrorCode.OAUTH_NO_ACT;
			}
			// The stored request is removed whether or not the activity could be started, so each
			// request gets at most one response.
			remove3RDAppReq(app_id);
		}
		return ret_code;
	}
	
	/**
	 * Returns null for a null or empty id as well as for an unknown one.
	 */
	public synchronized  XLAppReq X3rdGetAppReq(String appid){
		XLAppReq relt = null;
		if (!TextUtils.isEmpty(appid))
			relt = appIdToAction.get(appid);
		return relt;
	}	
	
	public String getVersion() {
		return m_version;
	}

	public String getVerifyCodeUrl() {
		return verifyCodeUrl;
	}
	
	public void putVerifyCodeUrl(String url) {
	    verifyCodeUrl = url;
	}

	public int getBusinessType() {
		return this.iBusinessType;
	}

	public String getClientVersion(){
		return this.sClientVersion;
	}

	public String getPeerId(){
		return this.sPeerid;
	}
	
	public Context getContext() {
		return mContext;
	}
	
	public XLUserInfo getCurrentUser(){
	    return userCurUser;
	}
	
	public AsyncHttpProxy getHttpProxy(){
	    return mHttpProxy;
	}
		
	/**
	 * A listener attached twice is called twice; detach removes one occurrence at a time.
	 */
	public synchronized void attachListener(XLOnUserListener listen) {
		listListener.add(listen);
	}

	public synchronized void detachListener(XLOnUserListener listen) {
		listListener.remove(listen);
	}
	
	/**
	 * Returns the task's sequence number at once; the result arrives later through the listener
	 * callbacks.
	 */
	public int userLogin(String account, boolean bUserID, String encryptPassword, 
			String passwordCheckNum, String codeKey, String codeInput,
			XLOnUserListener listen, Object userdata) {
		UserLoginTask taskLogin = new UserLoginTask(this);
		taskLogin.initTask();
		taskLogin.putUserName(account, bUserID);
		taskLogin.putPassword(encryptPassword, passwordCheckNum);
		taskLogin.putUserData(userdata);
		taskLogin.putVerifyInfo(codeKey, codeInput);
		taskLogin.attachListener(listen);
		return commitTask(taskLogin);		
	}
	
	public int userLoginWithSessionid(int userid, String sessionid, 
			int sessionfromBusinesstype, int sessiontype, 
			XLOnUserListener listen, Object userdata){
		UserSessionidLoginTask reqtask = new UserSessionidLoginTask(this);
		reqtask.putLoginData(userid, sessionid, sessionfromBusinesstype, sessiontype);
		reqtask.putUserData(userdata);
		reqtask.attachListener(listen);
		return commitTask(reqtask);		
	}
	
	public boolean userCancelLogin(int loginCookie){
		return false;
	}
	
	public int getUserInfo(List<XLUserInfo.USERINFOKEY> reqInfoKeyList, 
			XLOnUserListener listen, Object userdata) {
		UserGetUserInfoTask userInfoTask = new UserGetUserInfoTask(this);
		userInfoTask.initTask();
		userInfoTask.putReqInfoKeyList(reqInfoKeyList);
		userInfoTask.putUserData(userdata);
		userInfoTask.attachListener(listen);
		return commitTask(userInfoTask);        
	}
	
	public int getHighSpeedCapacity(XLOnUserListener listen, Object userdata){
		user_get_high_speed_capacity task = new user_get_high_speed_capacity(this);
		task.initTask();
		task.putUserData(userdata);
		task.attachListener(listen);
		return commitTask(task);   		
	}
	
	public int getLixianCapacity(XLOnUserListener listen, Object userdata){
		user_get_lixian_capacity task = new user_get_lixian_capacity(this);
		task.initTask();
		task.putUserData(userdata);
		task.attachListener(listen);
		return commitTask(task);		
	}
	
	public int userLogout(XLOnUserListener listen, Object userdata) {
		UserLogoutTask task = new UserLogoutTask(this);
		task.initTask();
		task.putUserData(userdata);
		task.attachListener(listen);
		return commitTask(task);        
	}
	
	public int getVerifyCode(XLOnUserListener listen, Object userdata) {
		UserVerifyCodeTask task = new UserVerifyCodeTask(this);
		task.initTask();
		task.putUserData(userdata);
		task.attachListener(listen);
		 return commitTask(task);        
	}
	
	/**
	 * Work type 1 marks this as an activation call, as opposed to the keep-alive ping the alarm
	 * sends with type 0.
	 */
	public int activateUser(XLUserInfo UserObject, XLOnUserListener listen, Object userdata){
	    UserPingTask task = new UserPingTask(this);
	    task.initTask();
	    task.putUserData(userdata);
	    task.attachListener(listen);
	    task.putWorkType(1);
	    task.putUserObject(UserObject);
        return commitTask(task);        
	}
    /**
     * With start true and period 0 the last period is kept; with period 60000 the first alarm
     * fires one minute from now and then repeats every minute.
     */
    public void setKeepAlive(boolean start, int period){
        AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);     
        if( start){
            if( period > 0 ) ikeepAlivePeriod = period;
            am.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + ikeepAlivePeriod , 
                    ikeepAlivePeriod, pendingKeepLiveIntent); 
        }else{
            // Cancelling matches on the same PendingIntent created in Init, so it also needs Init
            // to have run.
            am.cancel(pendingKeepLiveIntent);
        }
    }
	
	public void addTask(UserTask task)
	{
	}

	public void removeTask(UserTask task)
	{
	}

	/**
	 * With a Looper the task runs at once on this thread; without one it goes through sendMessage,
	 * which queues it to the Handler or runs it right away if Init never made one.
	 */
	private int commitTask(UserTask task) {
		// 当前线程没有Looper时通过消息执行任务
		if (Looper.myLooper() == null) {
			sendMessage(obtainMessage(COMMITTASK_MSG, task));
		} else {
			task.execute();
		}
		return task.getSequenceNo();
	}

	/**
	 * The task's own listener decides: global listeners are told only when fireListener returns
	 * true.
	 */
	public void notifyListener(UserTask task, Bundle bundle) {
		if (task.fireListener(bundle))
			notifyGlobalListener(task, bundle);
	}
	
	private void notifyGlobalListener(UserTask task, Bundle bundle){
		sendMessage(obtainMessage(NOTIGLOBALLISTENER_MSG, new Object[] { task, bundle }));
	}

    /**
     * Before Init there is no Handler, so a plain pooled Message is filled in by hand.
     */
    protected Message obtainMessage(int messageType, Object msgContent) {
    	Message msg;
    	if (handler != null) {
			msg = handler.obtainMessage(messageType, msgContent);
		} else {
			msg = Message.obtain();
			msg.what = messageType;
			msg.obj = msgContent;
		}
    	return msg;
    }
    
    /**
     * Without a Handler the message is handled at once on the calling thread instead of being
     * queued.
     */
    protected void sendMessage(Message msg) {
    	if (handler != null) {
    		handler.sendMessage(msg);
		} else {
			handleMessage(msg);
		}    	
    }
	
	private void handleMessage(Message msg) {
		switch (msg.what) {
			case COMMITTASK_MSG: {
	            UserTask task = (UserTask) msg.obj;
	            task.execute();
			}
				break;
			case NOTIGLOBALLISTENER_MSG: {
	            Object[] msgContent = (Object[]) msg.obj;
	            // Listeners are called in attach order; the first fireEvent that returns false
	            // stops delivery to the rest.
	            for (int i = 0; i < listListener.size(); i++) {
	                XLOnUserListener listen = listListener.get(i);
	                if (!((UserTask) msgContent[0]).fireEvent(listen, (Bundle) msgContent[1]))
	                    break;
	            }				
			}
				break;
			default:
				break;
		}
	}
	

	/**
	 * The suffix is always "md51", so with the default peer id the hash input is
	 * "ABCDEFGHIJKmd51".
	 */
	public String getPasswordCheckNum() {
	    int md51 = 1;
        return MD5.encrypt(getPeerId() + "md5" + md51);
	}
	
    /**
     * Rejects a null or empty id; an existing entry under the same id is replaced.
     */
    private synchronized boolean add3RDAppReq(String appid, XLAppReq reqinfo){
    	boolean relt = false;
    	if (!TextUtils.isEmpty(appid)){
    		appIdToAction.put(appid, reqinfo);
    		relt = true;
    	}
    	return relt;    	
    }
    
    /**
     * Returns true for any non-empty id, whether or not an entry was present.
     */
    private synchronized boolean remove3RDAppReq(String appid){
    	boolean relt = false;
    	if (!TextUtils.isEmpty(appid)){
    		appIdToAction.remove(appid);
    		relt = true;
    	}
    	return relt;    	
    }
    
    private synchronized boolean find3RDAppReq(String appid){
    	boolean relt = false;
    	if (!TextUtils.isEmpty(appid)){
    		relt = appIdToAction.containsKey(appid);
    	}
    	return relt;    	
    }
	
	/**
	 * Accepts the Intent only when xlk_flag is xlk_req_from_remote_app and the app id, action and
	 * package are all non-empty; otherwise returns null.
	 */
	private String X3rdAcceptFromRemoteApplication(Intent intent){
		String app_id = null;
		if ( intent == null)
			return app_id;
		Bundle bundle = intent.getExtras();
		if (null == bundle )
			return app_id;
		String flag = bundle.getString("xlk_flag");
		if ( TextUtils.isEmpty(flag) || flag.compareTo("xlk_req_from_remote_app") != 0 )
		{
			return app_id;
		}
		String xlk_action = bundle.getString("xlk_action");
		app_id = bundle.getString("xlk_appid");
		if (TextUtils.isEmpty(app_id))
			app_id = null;
		else if ( TextUtils.isEmpty(xlk_action) || TextUtils.isEmpty(bundle.getString("xlk_package")) )
			app_id = null;
		else {
			// When a request for this id is already stored it is kept as it is and the id is still
			// returned, so the new Intent's fields are ignored.
			if (!find3RDAppReq(app_id)){
				XLAppReq req = new XLAppReq();
				req.app_key = app_id;
				req.app_action = xlk_action;
				req.app_package = bundle.getString("xlk_package");
				req.app_redirect = bundle.getString("xlk_redirect");
				req.app_name = bundle.getString("xlk_appname");
				req.app_ver = bundle.getString("xlk_appver");
				req.app_cookie = bundle.getInt("xlk_cookie");
				req.app_state = bundle.getString("xlk_state");				
				add3RDAppReq(app_id, req);
				app_id = req.app_key;				
			}
		}				
		return app_id;
	}	
	
	/***
	 * 从全局代理里面获取服务器地址。
	 * @param serverType	服务器种类
	 */
	public String getCurServerAddr(int serverType) {
		// Takes the proxy's current index for this server type and returns the URL stored at that
		// index.
		return getHttpProxy().getSrvUrl(serverType,  getHttpProxy().getCurServerIndex(serverType));
	}	
}
