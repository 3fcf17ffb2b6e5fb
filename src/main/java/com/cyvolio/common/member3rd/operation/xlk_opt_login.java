/*
 * Login operation. execute reports an error through the kit's listener path if the kit is not
 * initialized or the user is already logged in. Otherwise it registers itself with the kit and
 * tries to start a remote app activity from the kit's action list. If none starts, it falls back
 * to xlk_web_activity and switches dealType to "WEB". Results arrive from the web page through
 * on_opreate_relt or from the remote app through onRemoteOpreateRelt. Both store the token data on
 * the kit's user and notify with an "xlk_opt_user_login" bundle. fire_event then sets the login
 * flag on error code 0 and calls xlkOnLogin.
 */
package com.cyvolio.common.member3rd.operation;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

import com.cyvolio.common.member3rd.XLKBaseType;
import com.cyvolio.common.member3rd.XLKOperationListener;
import com.cyvolio.common.member3rd.XLPublishLoginKit;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class xlk_opt_login extends xlk_opt_base {
	/**
	 * Accumulates across calls: tryToConnectRemoteApp appends the kit's whole list each time, and
	 * getValidActionHighPrority removes the head.
	 */
	List<XLKBaseType.ActionElement> actionList;
	/**
	 * Stays "APP" unless the web fallback is launched.
	 */
	String dealType;
	
    public xlk_opt_login(XLPublishLoginKit pxlk) {
        super(pxlk);
        dealType = "APP";
        actionList = new LinkedList<XLKBaseType.ActionElement>();
        super.set_type(XLKBaseType.OPERATIONTYPE.TT_LOGIN);
    }
    
    /**
     * Precondition: the list must be non-empty, since get(0) and remove(0) throw
     * IndexOutOfBoundsException on an empty list. A null head yields the fixed placeholder action
     * but is still removed.
     */
    protected String getValidActionHighPrority(){
    	String action = "0123456789ABCDEF-INVALID-ACTION";
    	
    	XLKBaseType.ActionElement element = actionList.get(0);
    	if(null != element){
    		action = element.action_name;
    	}
    	
    	actionList.remove(0);
    	return action;
    }
    
    public boolean tryToConnectRemoteApp(boolean bindData){
    	boolean relt = false;
    	actionList.addAll(xlk.getRemoteActionList());
    	if(null != actionList && actionList.size() > 0){
	    	XLKBaseType.ActionComparator comparator = new XLKBaseType.ActionComparator();
	    	// The loop below tries actions in the order ActionComparator gives.
	    	Collections.sort(actionList,comparator);
	    	
	    	Intent intent = new Intent();
	    	XLKBaseType.Identify identify = xlk.get_client_id();
	    	// The extras carry the client identity and this operation's sequence number as
	    	// "xlk_cookie". Without bindData the remote app gets a bare intent.
	    	if(bindData){
		    	intent.putExtra("xlk_flag", "xlk_req_from_remote_app");
		    	intent.putExtra("xlk_action", identify.xbt_action);
		    	intent.putExtra("xlk_package", xlk.get_context().getPackageName());
		    	intent.putExtra("xlk_appid", identify.xbt_appid);
		    	intent.putExtra("xlk_redirect", identify.xbt_redirect);
		    	intent.putExtra("xlk_appname", identify.xbt_appname);
		    	intent.putExtra("xlk_appver", identify.xbt_appver);
		    	intent.putExtra("xlk_cookie", get_seq_num());
		    	intent.putExtra("xlk_state", identify.xbt_state);
	    	}
	    	
	    	// Needed to start an activity when the kit's context is not an Activity.
	    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	// Captured before the loop because each getValidActionHighPrority call shrinks the
	    	// list. Example: with three actions where the first two are not found, the third is
	    	// started, and relt becomes true.
	    	int listSize = actionList.size();
	    	// try the remote actions by priority until one activity starts
	    	for(int i = 0; i < listSize; i++){
	    		intent.setAction(getValidActionHighPrority());
	    		try {
	                xlk.get_context().startActivity(intent);
	                relt = true;
	                break;
	    		} catch (ActivityNotFoundException e) {
	    			e.getStackTrace();
	            }
	    	}
    	}
    	return relt;
    }
    @Override
    public boolean execute() {
    	boolean relt = false;
    	// Both rejection branches return false without calling add_opt, so the kit never tracks
    	// this operation.
    	if(!xlk.isInited()){
    		Bundle b = new Bundle();
    		b.putString("opreation", "xlk_opt_user_login");
    		b.putInt("error_code", XLKBaseType.ErrorCode.XLK_UN_ININTED);
    		xlk.notify_listener(this, b);
    	}else if(xlk.GetUser().xbt_login_state){
    		Bundle b = new Bundle();
    		b.putString("opreation", "xlk_opt_user_login");
    		b.putInt("error_code", XLKBaseType.ErrorCode.XLK_USER_LOGINED);
    		xlk.notify_listener(this, b);
    	}else{
	        // Registered before launching, because xlk_web_activity looks the operation up by
	        // sequence number.
	        xlk.add_opt(this);
	        // If the state is no longer TS_UNDO, for example canceled, nothing is launched, but
	        // execute still returns true.
	        if (TASKSTATE.TS_UNDO == this.get_state() && !tryToConnectRemoteApp(true)){
	        	dealType = "WEB";
	            Intent intent = new Intent(xlk.get_context(), xlk_web_activity.class);
	            intent.putExtra("xlk_intent_flag", "xlk_login_req");
	            intent.putExtra("xlk_client_id", xlk.get_client_id().xbt_appid);
	            intent.putExtra("xlk_client_state",xlk.get_client_id().xbt_state);
	            // The web activity reports results and abandonment back under this sequence
	            // number.
	            intent.putExtra("xlk_intent_id", get_seq_num());
	            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            xlk.get_context().startActivity(intent);    
	        }
	        relt = true;
    	}
        return relt;
    }
    

    @Override
    public boolean fire_event(XLKOperationListener listen, Bundle bundle) {
    	boolean relt = true;
        // Bundles for other operations leave relt true, so fire_listener goes on to the next
        // listener.
        if (null != listen && null != bundle && bundle.getString("opreation") == "xlk_opt_user_login"){
        	if(bundle.getInt("error_code") == 0){
        		// Set before the callback, so the listener already sees the user as logged in.
        		xlk.GetUser().xbt_login_state = true;
        	}
            relt = listen.xlkOnLogin(bundle.getInt("error_code"), 
                this.get_seq_num(), 
                XLKBaseType.ErrorCode.get_error_desc(bundle.getInt("error_code")),
                xlk.GetUser(),
                get_user_data());
        }
        return relt;
    }

    @Override
    public void on_opreate_relt(Bundle bundle) {
        if(null == bundle){
            return;
        }
        
        // Missing keys read as 0 or null. A bundle without "error_code" is therefore treated as
        // success.
        int err = bundle.getInt("error_code");
        long expire = bundle.getLong("expires");
        String token = bundle.getString("token");
        String state = bundle.getString("state");
        
        // On failure, the user's token data is left untouched, but listeners are still notified
        // with the error code.
        if (0 == err){
            XLKBaseType.UserInfo user = xlk.GetUser();
            user.xbt_state = state;
            user.xbt_oauth.xlk_token = token;
            user.xbt_oauth.xlk_expire = expire;
            user.xbt_oauth.xlk_appid = xlk.get_client_id().xbt_appid;
        }
        Bundle b = new Bundle();
        b.putString("opreation", "xlk_opt_user_login");
        b.putInt("error_code", err);
        xlk.notify_listener(this, b);
        
    }
    
    @Override
    public void onRemoteOpreateRelt(Bundle bundle){
    	if(null == bundle){
    		return;
        }
        String flag = bundle.getString("xlk_flag");
        // Responses without this flag are ignored, and no notification is sent.
        if(null != flag && flag.compareTo("xlk_resp_to_remote_app") == 0){
        	String appId = bundle.getString("xlk_appid");
        	int err = bundle.getInt("xlk_error");
        	long expire = bundle.getLong("xlk_expire");
        	String token = bundle.getString("xlk_token");
        	String state = bundle.getString("xlk_state");
	        String message = bundle.getString("xlk_message");
	      
	        XLKBaseType.UserInfo user = xlk.GetUser();
	        // Unlike on_opreate_relt, the state is written even when err is non-zero.
	        user.xbt_state = state;
	        if (0 == err){
	            user.xbt_oauth.xlk_appid = appId;
	            user.xbt_oauth.xlk_token = token;
	            user.xbt_oauth.xlk_expire = expire;
	            user.xbt_oauth.xlk_message = message;
	        }
	        
	        Bundle b = new Bundle();
	        b.putString("opreation", "xlk_opt_user_login");
	        b.putInt("error_code", err);
	        xlk.notify_listener(this, b);
	        
        }
    }

	@Override
	public boolean cancel() {
		// Closes any open login page first. Its onDestroy then runs with opt_fin_normal false and
		// posts AM_XLK_WEB_FIN.
		if(null != xlk_web_activity.gInstance){
			xlk_web_activity.gInstance.finish();
		}
		return super.cancel();
	}
	@Override
	public String getDealType(){
		return dealType;
	}
}
