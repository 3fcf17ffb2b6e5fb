/*
 * Keeps one Statistics object per app id in a process-wide singleton and routes each call to it by
 * id. init must run for an id before anything else: for an id that was never initialized, or was
 * uninitialized, the put and cover methods return false and the report methods do nothing. uninit
 * saves that object's unsent data and forgets the id, after which init can register the id afresh.
 */
package com.cyvolio.common.httpclient;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class StatUtil {
	private static StatUtil s_instance = new StatUtil();
	
	private Map<String, Statistics> m_StatMap = new HashMap<String, Statistics>();


	private Statistics getStat(String bid){
		if (m_StatMap.containsKey(bid)){
			return m_StatMap.get(bid);
		}
		return null;
		
	}
	
	public static StatUtil getInstance(){
		return s_instance;
	}

	
	/**
	 * Returns true only when it creates a new entry; a repeated init for the same id keeps the
	 * existing object and its state, ignores the new version and peer id, and returns false.
	 */
	public boolean init(Context context, String appid, String version, String peerid) {
		boolean bInitSuccess = false; 
		Statistics statobj = this.getStat(appid);
		if (statobj == null){
			statobj = new Statistics();
			statobj.init(context, appid, version, peerid);
			m_StatMap.put(appid, statobj);
			bInitSuccess = true;
		}
		
		return bInitSuccess;
	}
	
	public void uninit(String appid){
		if (m_StatMap.containsKey(appid)){
			Statistics statobj = m_StatMap.get(appid);
			statobj.uninit();
			m_StatMap.remove(appid);
		}
	}
	
	public boolean putInt(String appid, String key, int data) {
		Statistics statobj = this.getStat(appid);
		if (statobj == null){
			return false;
		}
		return statobj.putInt(key, data);
	}

	public boolean coverInt(String appid, String key, int data) {
		Statistics statobj = this.getStat(appid);
		if (statobj == null){
			return false;
		}
		return statobj.coverInt(key, data);
	}


	public boolean putString(String appid, String key, String content) {
		Statistics statobj = this.getStat(appid);
		if (statobj == null){
			return false;
		}
		return statobj.putString(key, content);
	}

	public boolean coverString(String appid, String key, String content) {
		Statistics statobj = this.getStat(appid);
		if (statobj == null){
			return false;
		}
		return statobj.coverString(key, content);
	}
	
	public void asynReport(String appid) {
		Statistics statobj = this.getStat(appid);
		if (statobj != null){
			statobj.asynReport();
		}
		
	}
	
	public void report(String appid){
		Statistics statobj = this.getStat(appid);
		if (statobj != null){
			statobj.report();
		}
	}


}
