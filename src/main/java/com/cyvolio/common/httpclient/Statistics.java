/*
 * Collects statistics for one app id as JSON records and uploads them. Counters and strings go
 * into a current record that is created on first use and stamped with the version and peer id.
 * report and asynReport move that record into a pending list and, only while Wi-Fi is connected,
 * post each pending record as its own request body and then empty the list. init reloads records
 * left by the previous session from a cache file, and uninit writes current and pending records
 * back; init must come first because it sets the context that later steps use.
 */
package com.cyvolio.common.httpclient;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Statistics {
	private Context m_context;
	private String m_peerid;
	private String m_version;
	private String m_appid;
	/**
	 * Records waiting to be sent, in the order they were queued; filled from the cache file by
	 * load and added to by report, asynReport and save.
	 */
	private List<JSONObject> m_statlist = new LinkedList<JSONObject>();
	/**
	 * Record being filled by the put and cover methods; stays null until the first of them runs
	 * after construction or after a report.
	 */
	private JSONObject m_statobj = null;
	
	public void init(Context context, String appid, String version, String peerid) {
		m_peerid = peerid;
		m_version = version;
		m_context = context;
		m_appid = appid;
		// 数据持久化
		this.load();
	}

	/**
	 * Unsent data lives only in memory until this runs, so skipping it loses the current record
	 * and the pending list.
	 */
	public void uninit() {
		this.save();
	}
	
	/**
	 * Builds the path cache dir + "/" + appid + ".stat", e.g. demo.stat for app id demo; the path
	 * is empty when the cache directory can't be read.
	 */
	private String getsavedpath(){
		File myCacheDir = m_context.getCacheDir();
		String statfilepath = "";
		if (myCacheDir.canRead()){
			statfilepath = myCacheDir.getPath() + "/" + m_appid + ".stat";
		}
		return statfilepath;
	}

	/**
	 * Restores the list written by save; a missing file only logs the exception and leaves the
	 * list as it was.
	 */
	private void load() {
		String filepath = this.getsavedpath();
		File statfilehandle = new File(filepath);
		try {
			FileInputStream inputFile = new FileInputStream(statfilehandle);
			ByteArrayOutputStream tmpstr = new ByteArrayOutputStream();
			byte[] buff = new byte[1024];
			int readlen = 0;
			// Reads the whole file in 1 KB chunks; read returns -1 at end of file, which breaks
			// the loop.
			do {
				readlen = inputFile.read(buff, 0, buff.length);
				if (readlen > 0 && readlen <= buff.length) {
					tmpstr.write(buff, 0, readlen);
				} else {
					break;
				}
			} while (true);

			if (readlen <= 0) {
				tmpstr.flush();
				inputFile.close();
				// The file is deleted after reading and before parsing, so its records load at
				// most once, and a file that fails to parse is discarded with only the error
				// logged.
				statfilehandle.delete();
				String strArray = new String(tmpstr.toByteArray(),
						"UTF-8");
				
				JSONObject jsonobj = new JSONObject(strArray);
				JSONArray objlist = jsonobj.optJSONArray("statlist");
				for (int i = 0; i < objlist.length(); ++i) {
					m_statlist.add(objlist.getJSONObject(i));
				}
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Queues the current record and writes the whole pending list as a "statlist" array, the
	 * format load expects; when nothing is pending no file is written.
	 */
	private void save() {
		try {
			if (m_statobj != null) {
				m_statlist.add(m_statobj);
			}
			if (m_statlist.size() > 0) {
				JSONArray objlist = new JSONArray();
				for (int i = 0; i < m_statlist.size(); ++i) {
					objlist.put(m_statlist.get(i));
				}
				JSONObject jsonRoot = new JSONObject();
				jsonRoot.put("statlist", objlist);
				String strStatJson = jsonRoot.toString();
				String statfilepath = this.getsavedpath();
				File statfile = new File(statfilepath);
				// The old file is removed first and rewritten from scratch, so it ends up holding
				// only the current in-memory list.
				if (statfile.exists()){
					statfile.delete();
				}
				FileOutputStream fout = new FileOutputStream(statfile);
				fout.write(strStatJson.getBytes("UTF-8"));
				fout.flush();
				fout.close();
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Lazily creates the current record and stamps each new one with version and peerid before any
	 * counters or strings are added.
	 */
	private JSONObject getJsonObj() {
		if (m_statobj == null) {
			m_statobj = new JSONObject();
			try {
				m_statobj.put("version", m_version);
				m_statobj.put("peerid", m_peerid);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return m_statobj;
	}
	
	/**
	 * Returns 1 when Wi-Fi is connected, 2 when only mobile data is, and 0 otherwise; Wi-Fi is
	 * checked first, so with both up the result is 1.
	 */
	private int getNetConnType() {
		int ret = 0;
		ConnectivityManager manager = (ConnectivityManager) m_context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = manager
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED) {
			ret = 1;
		} else if (mobile != null
				&& mobile.getState() == NetworkInfo.State.CONNECTED) {
			ret = 2;
		}
		return ret;
	}
	
	public void asynReport(){
		if (m_statobj != null) {
			m_statlist.add(m_statobj);
		}
		// The current record is queued and cleared even off Wi-Fi, so later puts start a fresh
		// record; queued records wait for the next report on Wi-Fi or are saved by uninit.
		m_statobj = null;
		if (this.getNetConnType() == 1){   // wifi
			int listcount = m_statlist.size();
			// Each record is posted in a separate request with the app id in the query string, and
			// the list is cleared once all posts have been started, without waiting for their
			// responses.
			for (int i = 0; i < listcount; ++i){
				AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
				String strUrl = "http://www.baidu.com/statistics?bid="+ m_appid;
				String strContent = m_statlist.get(i).toString();
				asyncHttpClient.post(m_context, strUrl, null, strContent.getBytes(), null);
			}
			m_statlist.clear();
		}
		
	}
	
	/**
	 * Same queuing as asynReport, but it posts through SyncHttpClient instead of AsyncHttpClient,
	 * one request per record, and then clears the list.
	 */
	public void report(){
		if (m_statobj != null) {
			m_statlist.add(m_statobj);
		}
		m_statobj = null;
		if (this.getNetConnType() == 1){   // wifi
			int listcount = m_statlist.size();
			for (int i = 0; i < listcount; ++i){
				SyncHttpClient syncHttpClient = new SyncHttpClient(){
					public String onRequestFailed(Throwable error, byte[] content){
						return "";
					}
				};
				String strUrl = "http://www.baidu.com/statistics?bid="+ m_appid;
				String strContent = m_statlist.get(i).toString();
				syncHttpClient.post(m_context, strUrl, null, strContent.getBytes(), null);
				
			}
			m_statlist.clear();
		}
	}

	public boolean putInt(String key, int data) {
		boolean bSuccess = true;
		
		try {
			// optInt gives 0 for a missing key, so the first call stores data itself; e.g.
			// putInt("clicks", 2) then putInt("clicks", 3) leaves 5.
			int val = this.getJsonObj().optInt(key);
			this.getJsonObj().put(key, val + data);
		} catch (JSONException e) {
			bSuccess = false;
			e.printStackTrace();
		}
		return bSuccess;
	}
	
	/**
	 * Replaces whatever the key held, including a sum built up by putInt.
	 */
	public boolean coverInt(String key, int data){
		boolean bSuccess = true;
		try {
			this.getJsonObj().put(key, data);
		} catch (JSONException e) {
			bSuccess = false;
			e.printStackTrace();
		}
		return bSuccess;
	}

	/**
	 * Values build up per key: "a" is stored as a plain string, a second call with "b" turns it
	 * into ["a","b"], and "c" then appends to give ["a","b","c"].
	 */
	public boolean putString(String key, String content) {
		boolean bSuccess = true;
		try {
			Object jsonval = this.getJsonObj().opt(key);

			if (jsonval == null) {
				this.getJsonObj().put(key, content);

			} else if (jsonval instanceof String) {
				// 存储方式为键值对(1:1)，当前数据类型为String 转换为 JsonArray存储
				this.getJsonObj().remove(key);
				JSONArray ja = new JSONArray();
				ja.put(jsonval);
				ja.put(content);
				this.getJsonObj().put(key, ja);

			} else if (jsonval instanceof JSONArray) {
				// 存储方式为键值对(1:N)，当前数据类型为JSONArray 使用JSONArray存储
				JSONArray ja = (JSONArray) jsonval;
				ja.put(content);
				this.getJsonObj().put(key, ja);
			}
		} catch (JSONException e) {
			bSuccess = false;
			e.printStackTrace();

		}
		return bSuccess;
	}

	/**
	 * Replaces the key's value outright, discarding any array built up by putString.
	 */
	public boolean coverString(String key, String content){
		boolean bSuccess = true;
		try {
			this.getJsonObj().put(key, content);
		} catch (JSONException e) {
			bSuccess = false;
			e.printStackTrace();
		}
		return bSuccess;
	}

}
