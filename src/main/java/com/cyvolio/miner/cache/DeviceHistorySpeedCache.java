/*
 * Keeps per-device upload speed histories in two static concurrent maps, one holding lists keyed
 * by device id and one holding item maps keyed by dcdn id. Each update stores the caller's object
 * by reference with an elapsedRealtime stamp. Stale entries are dropped lazily, only when a get
 * finds them five minutes or more old. Both maps are created only in getInstance, so it must run
 * before any instance method, or those methods throw NullPointerException.
 */
package com.cyvolio.miner.cache;

import android.os.SystemClock;

import com.cyvolio.miner.bean.DcdnMonitor.DcdnDeviceHistoryInfoItem;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * @ClassName: DeviceHistorySpeedCache
 * @Description: 设备历史速度缓存
 */
public class DeviceHistorySpeedCache {

    private static String TAG = DeviceHistorySpeedCache.class.getSimpleName();

    /**
     * Created eagerly at class load; getInstance only has to make sure the maps exist.
     */
    private static DeviceHistorySpeedCache mDeviceHistorySpeedCache = new DeviceHistorySpeedCache();

    //<设备deviceID, 路由器上行历史速度信息>
    private static ConcurrentHashMap<String, UbusSpeedsInfo> ubusUploadSpeedsCache = null;
    //<dcdnID, dcdn上行历史速度信息>
    private static ConcurrentHashMap<String, DcdnSpeedsInfo> dcdnUploadSpeedCache = null;


    /**
     * Five minutes in milliseconds: 5 * 60 * 1000 = 300000. It is compared against elapsedRealtime
     * differences, which keep counting through device sleep.
     */
    private static int UPDATE_MAX_INTERVAL = 5 * 60 * 1000;  //超过5分钟不更新，这个历史信息就要被丢掉了

    /**
     * Synchronised, so two first callers at once share one map.
     */
    public static synchronized DeviceHistorySpeedCache getInstance() {
        //如果为空,说明还没有赋值,没有初始化,那么先初始化对应的泛型.
        if (ubusUploadSpeedsCache == null) {
            ubusUploadSpeedsCache = new ConcurrentHashMap<>();
        }
        if (dcdnUploadSpeedCache == null) {
            dcdnUploadSpeedCache = new ConcurrentHashMap<>();
        }
        return mDeviceHistorySpeedCache;
    }

    /**
     * A new entry is created on the first call for a deviceId; later calls overwrite the list and
     * refresh the stamp, which restarts the five-minute window.
     */
    public void updateUploadSpeeds(String deviceId, List<Integer> uploadSpeeds) {
        long curTime = SystemClock.elapsedRealtime();

        UbusSpeedsInfo ubusSpeedsInfo = ubusUploadSpeedsCache.get(deviceId);
        if (null == ubusSpeedsInfo) {
            //缓存没有就直接放进去
            ubusSpeedsInfo = new UbusSpeedsInfo();
            ubusSpeedsInfo.speeds = uploadSpeeds;
            ubusSpeedsInfo.lastUpdateStamp = curTime;
            ubusUploadSpeedsCache.put(deviceId, ubusSpeedsInfo);
        } else {
            //缓存有就直接替换
            ubusSpeedsInfo.speeds = uploadSpeeds;
            ubusSpeedsInfo.lastUpdateStamp = curTime;
        }

    }

    /**
     * Same insert-or-replace logic as the list version, but on the dcdn map, keyed by dcdnId.
     */
    public void updateUploadSpeeds(String dcdnId, Map<Integer, DcdnDeviceHistoryInfoItem> uploadSpeeds) {
        long curTime = SystemClock.elapsedRealtime();
        DcdnSpeedsInfo dcdnSpeedsInfo = dcdnUploadSpeedCache.get(dcdnId);
        if (null == dcdnSpeedsInfo) {
            dcdnSpeedsInfo = new DcdnSpeedsInfo();
            dcdnSpeedsInfo.speeds = uploadSpeeds;
            dcdnSpeedsInfo.lastUpdateStamp = curTime;

            dcdnUploadSpeedCache.put(dcdnId, dcdnSpeedsInfo);
        } else {
            dcdnSpeedsInfo.speeds = uploadSpeeds;
            dcdnSpeedsInfo.lastUpdateStamp = curTime;
        }

    }


    public List<Integer> getUbusHistoryUploadSpeeds(String deviceId) {
        UbusSpeedsInfo ubusSpeedsInfo = ubusUploadSpeedsCache.get(deviceId);
        if (null != ubusSpeedsInfo) {
            long curTime = SystemClock.elapsedRealtime();
            // Expiry is inclusive: with a stamp of 10000 ms, a read at 309999 returns the list,
            // while a read at 310000 gives a difference of exactly 300000, so the entry is removed
            // and null is returned.
            if (curTime - ubusSpeedsInfo.lastUpdateStamp >= UPDATE_MAX_INTERVAL) {
                ubusUploadSpeedsCache.remove(deviceId);
                return null;
            } else {
                return ubusSpeedsInfo.speeds;
            }
        }
        return null;
    }

    public Map<Integer, DcdnDeviceHistoryInfoItem> getDcdnHistoryUploadSpeeds(String dcdnId) {

        DcdnSpeedsInfo dcdnSpeedsInfo = dcdnUploadSpeedCache.get(dcdnId);
        if (null != dcdnSpeedsInfo) {
            long curTime = SystemClock.elapsedRealtime();
            // A stale entry is removed on this read, so the next get for the same dcdnId also
            // returns null until it is updated again.
            if (curTime - dcdnSpeedsInfo.lastUpdateStamp >= UPDATE_MAX_INTERVAL) {
                dcdnUploadSpeedCache.remove(dcdnId);
                return null;
            } else {
                return dcdnSpeedsInfo.speeds;
            }
        }
        return null;
    }

    /**
     * @ClassName: UbusSpeedsInfo
     * @Description: ubus历史速度信息
     */
    private class UbusSpeedsInfo {
        public List<Integer> speeds;//历史速度表
        public long lastUpdateStamp;//历史信息时间戳，超过UPDATE_MAX_INTERVAL不刷新的话，就要把这个缓存删除
    }

    /**
     * @ClassName: DcdnSpeedsInfo
     * @Description: dcdn历史速度信息
     */
    private class DcdnSpeedsInfo {
        Map<Integer, DcdnDeviceHistoryInfoItem> speeds;
        public long lastUpdateStamp;//历史信息时间戳，超过UPDATE_MAX_INTERVAL不刷新的话，就要把这个缓存删除
    }
}
