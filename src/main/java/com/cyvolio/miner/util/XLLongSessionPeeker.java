/*
 * Obtains a web session id in two asynchronous requests, using the account and stored password
 * hash held in PreferenceHelper. getVerifyCode reads a verify key and a verify code from the
 * response headers into the instance fields. Once both are set, it calls peekLongSession, which
 * hashes the stored password hash with the code, sends the key as a cookie and saves the session
 * id found in the reply headers. The single shared instance keeps both fields between calls, so a
 * later response that lacks a header leaves the earlier value in place.
 */
package com.cyvolio.miner.util;

import android.util.Log;

import com.cyvolio.common.encrypt.MD5;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.cyvolio.miner.api.XLWebLoginRestClient;
import com.cyvolio.miner.constant.Const;

import org.apache.http.Header;

public class XLLongSessionPeeker {

	private static XLLongSessionPeeker mInstance = null;
	private final String TAG = XLLongSessionPeeker.class.getSimpleName();
	private String verifyKey;
	private String verifyCode;
	
	private final String VERIFY_KEY_PREFIX = "VERIFY_KEY";
	private final String VERIFY_CODE_PREFIX = "check_result";
	private final String LONG_SESSION_PREFIX = "sessionid";
	
	private XLLongSessionPeeker(){}
	
	/**
	 * Creates the instance lazily on the first call and returns that same object on every later
	 * call.
	 */
	public static XLLongSessionPeeker getInstance(){
		if(mInstance == null){
			mInstance = new XLLongSessionPeeker();
		}
		return mInstance;
	}
	
	/**
	 * Expects getVerifyCode to have set verifyKey and verifyCode first; getVerifyCode calls this
	 * method itself once both are non-null.
	 */
	public void peekLongSession(){
		
		Log.d(TAG, "start to peek long session id.");
		String account = PreferenceHelper.getInstance().getString(Const.USER_ACCOUNT, null);
		// The sign-in's stored md5(md5(password)); the password itself is not kept.
		String md5_md5_passwd = PreferenceHelper.getInstance().getString(Const.USER_ENCRYTED_PASSWD, null);

		Log.d(TAG,"passwd present:"+(md5_md5_passwd != null));
		
		Log.d(TAG,"before: hashing with verifyCode");
		// The value sent is the MD5 of the stored hash followed by the upper-cased code; a null
		// operand is joined in as the text "null".
		String p = MD5.encrypt(md5_md5_passwd + verifyCode);
		Log.d(TAG,"md5_passwd + verifycode computed");
		
		// Sends the key back as a cookie named after the prefix, so a key "k1" gives
		// "VERIFY_KEY=k1".
		String cookie = VERIFY_KEY_PREFIX+"="+verifyKey;
		
		XLWebLoginRestClient.peekLongSession(account, p, cookie, verifyCode, new AsyncHttpResponseHandler(){

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				
				Log.d(TAG, "statusCode:" + statusCode + " responseBody:" + responseBody);
				
				for(Header h : headers){
					Log.d(TAG, "head_name:" + h.getName());
			
					// Takes the text between the first '=' and the first ';' of a matching value,
					// so "sessionid=abc; path=/" yields "abc". Values lacking either mark are
					// skipped, and the loop stops after the first id is stored.
					if(h.getValue().startsWith(LONG_SESSION_PREFIX)){
						int start_pos = h.getValue().indexOf("=");
						if(start_pos != -1){
							int end_pos = h.getValue().indexOf(";");
							if(end_pos != -1){
								String long_session = h.getValue().substring(start_pos+1, end_pos);
								
								Log.d(TAG, "Long Session received");
								PreferenceHelper.getInstance().setString(Const.USER_WEB_SESSION_ID, long_session);
								break;
							}
						}
					}
				}					
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				Log.e(TAG, "statusCode:" + statusCode + " Throwable message:" + error.getMessage());
			}
			
		});
	}
	
	public void getVerifyCode(){
		
		Log.d(TAG, "start to get verify code.");
		String account = PreferenceHelper.getInstance().getString(Const.USER_ACCOUNT, null);
		
		XLWebLoginRestClient.peekVerifyCode(account, new AsyncHttpResponseHandler(){

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

				for(Header h:headers){
					Log.d(TAG, "head name:" + h.getName());
					
					// The key is cut from between the first '=' and the first ';' of the header
					// value.
					if(h.getValue().startsWith(VERIFY_KEY_PREFIX)){
						int start_pos = h.getValue().indexOf("=");
						if(start_pos != -1){
							int end_pos = h.getValue().indexOf(";");
							if(end_pos != -1){
								verifyKey = h.getValue().substring(start_pos+1, end_pos);
							}
						}
					}
					
					// The code is cut after the first ':' rather than '=', up to the first ';',
					// and upper-cased, so "check_result:x7k;" gives "X7K".
					if(h.getValue().startsWith(VERIFY_CODE_PREFIX)){
						int start_pos = h.getValue().indexOf(":");
						if(start_pos != -1){
							int end_pos = h.getValue().indexOf(";");
							if(end_pos != -1){
								verifyCode = h.getValue().substring(start_pos+1, end_pos).toUpperCase();
							}
						}
					}					
				}
				
				Log.d(TAG, "verifyCode present:"+(verifyCode != null));
				Log.d(TAG, "verifyKey present:"+(verifyKey != null));
				// Goes on to the session request only when both fields are set; otherwise it just
				// logs which one is missing.
				if(verifyCode != null && verifyKey != null){
					peekLongSession();
				}
				else{
					Log.e(TAG, "null verifyCode:"+(verifyCode == null));
					Log.e(TAG, "null verifyKey:"+(verifyKey == null));
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				Log.e(TAG, "statusCode:" + statusCode + " Throwable message:" + error.getMessage());
			}
			
		});
	}
}
