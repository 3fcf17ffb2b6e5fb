/*
 * Holds one shared configuration instance whose getter turns a stored update interval in seconds
 * into milliseconds.
 */
package com.cyvolio.miner;

import com.cyvolio.miner.constant.Const;

public class GlobalConfig {
	private static GlobalConfig instanceConfig = new GlobalConfig();
	
	public static GlobalConfig getInstance() {
		return instanceConfig;
	}
	
	private long updateDataInterval;
	public long getUpdateDataInterval() {
		// Zero or negative falls back to Const.UPDATE_DATA_INTERVAL; a stored 30 gives 30000.
		return updateDataInterval <= 0 ? Const.UPDATE_DATA_INTERVAL : updateDataInterval*1000;
	}
}
