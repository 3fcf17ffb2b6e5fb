/*
 * Logout operation with no remote or web step. execute rejects the request, with an error
 * notification, if the kit is not initialized, another logout is pending, or the user is not
 * logged in. Otherwise it registers itself and completes at once through on_opreate_relt with
 * error code 0, which notifies and then clears the login flag.
 */
package com.cyvolio.common.member3rd.operation;

import android.os.Bundle;

import com.cyvolio.common.member3rd.XLKBaseType;
import com.cyvolio.common.member3rd.XLKOperationListener;
import com.cyvolio.common.member3rd.XLPublishLoginKit;

public class xlk_opt_logout extends xlk_opt_base {

    public xlk_opt_logout(XLPublishLoginKit pxlk) {
        super(pxlk);
        super.set_type(XLKBaseType.OPERATIONTYPE.TT_LOGOUT);
    }

    @Override
    public boolean execute() {
    	boolean relt = false;
    	if(!xlk.isInited()){
    		Bundle b = new Bundle();
    		b.putString("opreation", "xlk_opt_user_logout");
    		b.putInt("error_code", XLKBaseType.ErrorCode.XLK_UN_ININTED);
    		xlk.notify_listener(this, b);
    	}else if(xlk.check_opt_action(XLKBaseType.OPERATIONTYPE.TT_LOGOUT)!=0){
    		Bundle b = new Bundle();
    		b.putString("opreation", "xlk_opt_user_logout");
    		b.putInt("error_code", XLKBaseType.ErrorCode.XLK_OPT_EXIST);
    		xlk.notify_listener(this, b);
    	}else if(!xlk.GetUser().xbt_login_state){
    		Bundle b = new Bundle();
    		b.putString("opreation", "xlk_opt_user_logout");
    		b.putInt("error_code", XLKBaseType.ErrorCode.XLK_USER_NOT_LOGIN);
    		xlk.notify_listener(this, b);
    	}else {
	        this.xlk.add_opt(this);
	        
	        Bundle bundle = new Bundle();
	        bundle.putInt("error_code", 0);
	        // Completes synchronously; execute returns true only on this path.
	        this.on_opreate_relt(bundle);
	        relt = true;
    	}
        return relt;
    }

    @Override
    public boolean fire_event(XLKOperationListener listen, Bundle bundle) {
        boolean relt = true;
        // Only bundles tagged as logout reach xlkOnLogout; any other bundle returns true.
        if (null != listen && null != bundle && bundle.getString("opreation") == "xlk_opt_user_logout"){
            relt = listen.xlkOnLogout(bundle.getInt("error_code"),
                get_seq_num(),
                XLKBaseType.ErrorCode.get_error_desc(bundle.getInt("error_code")),
                get_user_data());
        }
        return relt;
    }

    @Override
    public void on_opreate_relt(Bundle bundle) {
        Bundle b = new Bundle();
        b.putString("opreation", "xlk_opt_user_logout");
        b.putInt("error_code", bundle.getInt("error_code"));
        // Listeners are notified before the login flag is cleared; the flag changes only when
        // error_code is 0.
        xlk.notify_listener(this, b);
        if(bundle.getInt("error_code") == 0){
        	xlk.GetUser().xbt_login_state = false;
        }
    }
	/**
	 * Logout has no remote-app path, so remote results are ignored.
	 */
	@Override
	public void onRemoteOpreateRelt(Bundle bundle) {
		
	}
	@Override
	public String getDealType() {
		return null;
	}
}
