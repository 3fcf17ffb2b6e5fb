/*
 * Base class for the kit's operations. Each instance takes a sequence number from a shared static
 * counter, and carries a task state, a type, opaque user data and a listener list. Subclasses
 * implement execute and the result callbacks. When a result is ready, fire_listener posts a delete
 * request for this sequence number to the kit. Unless the operation was canceled, it also marks it
 * done and hands the result bundle to each listener in order. cancel succeeds in any state except
 * done.
 */
package com.cyvolio.common.member3rd.operation;

import android.os.Bundle;
import android.os.Message;

import com.cyvolio.common.member3rd.XLKBaseType;
import com.cyvolio.common.member3rd.XLKOperationListener;
import com.cyvolio.common.member3rd.XLPublishLoginKit;

import java.util.LinkedList;
import java.util.List;

public abstract class xlk_opt_base {
	/**
	 * Shared by all subclasses and incremented once per constructed operation, so the first
	 * operation gets 0x10000000, the next 0x10000001, and so on.
	 */
	private static int base_seq_num = 0x10000000;
	private TASKSTATE task_state;
	private XLKBaseType.OPERATIONTYPE task_type;
	private int cur_seq_num;
	private Object user_data;
	private List<XLKOperationListener>  listeners;
	
	protected XLPublishLoginKit xlk;
	public enum TASKSTATE{TS_UNDO, TS_DOING, TS_LOGIN, TS_AUTH, TS_DONE, TS_CANCELED};
	public xlk_opt_base(XLPublishLoginKit pxlk){
		task_state = TASKSTATE.TS_UNDO;
		task_type = XLKBaseType.OPERATIONTYPE.TT_UNKNOWN;
		cur_seq_num = 0;
		user_data = null;
		listeners = new LinkedList<XLKOperationListener>();
		
		xlk = pxlk;
		// Overwrites the 0 set above; from here the number never changes for this instance.
		cur_seq_num = base_seq_num++;
	}
	public void init_task(){
		task_state = TASKSTATE.TS_UNDO;
		// Only the state and listeners are reset; the sequence number, type and user data are
		// kept.
		listeners.clear();
	}
	public void set_state(TASKSTATE ts){
		task_state = ts;
	}
	public TASKSTATE get_state(){
		return task_state;
	}
	
	public void set_type(XLKBaseType.OPERATIONTYPE tt){
		task_type = tt;
	}
	public XLKBaseType.OPERATIONTYPE get_type(){
		return task_type;
	}
	
	/**
	 * Any type other than TT_LOGOUT, including TT_UNKNOWN, is described as a login.
	 */
	public String get_desc_string(){
		String relt = "xlk_opt_user_login";
		if(XLKBaseType.OPERATIONTYPE.TT_LOGOUT == get_type()){
			relt = "xlk_opt_user_logout";
		}
		return relt;
	}
	
	public void set_user_data(Object userdata){
		user_data = userdata;
	}
	public Object get_user_data(){
		return user_data;
	}
	public final int get_seq_num(){
		return cur_seq_num;
	}
	
	public abstract boolean execute();
	
	public synchronized void attach_listener(XLKOperationListener listen){
		if(null != listen){
			listeners.add(listen);
		}
	}
	public synchronized void detachListener(XLKOperationListener listen){
		if(null != listen){
			listeners.remove(listen);
		}
	}
	public synchronized boolean fire_listener(Bundle bundle){
		// Carries only the sequence number under "xlk_opt_sque". It is sent with AM_XLK_DEL_OPT in
		// both branches, so the kit is asked to drop the operation whether or not it was canceled.
		Bundle bdl = new Bundle();
		bdl.putInt("xlk_opt_sque",get_seq_num());
		if(TASKSTATE.TS_CANCELED != get_state()){
			set_state(TASKSTATE.TS_DONE);
			xlk.post_message(pack_message(XLPublishLoginKit.xlk_message_type.AM_XLK_DEL_OPT,bdl));
			
			XLKOperationListener listen;
			for(int i=0; i<listeners.size(); i++){
				listen = listeners.get(i);
				// The first listener returning false stops the loop; later listeners are not
				// called and the method returns false.
				if(!fire_event(listen,bundle)){
					return false;
				}
			}
			return true;
		}else{
			xlk.post_message(pack_message(XLPublishLoginKit.xlk_message_type.AM_XLK_DEL_OPT,bdl));
			return false;
		}
	}
	
	
	
	/**
	 * Returns false only once the task is done; from any other state, including already canceled,
	 * it switches to canceled and returns true.
	 */
	public boolean cancel(){
		if(get_state() == TASKSTATE.TS_DONE){
			return false;
		}else{
			set_state(TASKSTATE.TS_CANCELED);
			return true;
		}
	}

	public abstract boolean fire_event(XLKOperationListener listen, Bundle bundle);
	public abstract void on_opreate_relt(Bundle bundle);
	public abstract void onRemoteOpreateRelt(Bundle bundle);
	
	public abstract String getDealType();

	public Message pack_message(int what,Object obj){
		// Takes a Message from the platform's pool instead of allocating a new one.
		Message msg = Message.obtain();
		msg.what = what;
		msg.obj = obj;
		return msg;
	}
	
	
}
