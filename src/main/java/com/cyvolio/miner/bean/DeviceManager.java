/*
 * Keeps a process-wide map of devices keyed by dcdnId and merges three feeds into it: Ubus device
 * lists, Dcdn device lists and red-crystal summaries. Ubus refreshes add and refresh miners and
 * remove miners missing from the latest list. Dcdn updates fill in cache, address and timing
 * details and can add non-miner devices. The map is created lazily in getInstance, so getInstance
 * must run before any instance method is used. Readers get results through dump, the status
 * summary and the speed totals.
 */
package com.cyvolio.miner.bean;

import android.os.SystemClock;
import android.util.Log;

import com.cyvolio.miner.bean.Dcdn.DcdnDevice;
import com.cyvolio.miner.bean.RedDcdn.RedDcdnQueryMineSummaryResp;
import com.cyvolio.miner.bean.Ubus.UbusDevice;
import com.cyvolio.miner.constant.Const;
import com.cyvolio.miner.constant.UbusConst;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DeviceManager {

    private static String TAG = "DevcieManager";
    /**
     * Eager singleton; only the map is created lazily.
     */
    private static DeviceManager mDeviceManger = new DeviceManager();
    /**
     * Shared by all callers; ConcurrentHashMap allows reads and iterator removal while it is being
     * updated.
     */
    private static ConcurrentHashMap<String, Device> devicesContainer = null;

    /**
     * Counted from the devices by getAllDeviceStatus.
     */
    private static int status_online_nums = 0;
    private static int status_offline_nums = 0;
    private static int status_pause_nums = 0;
    private static int status_abnormal_nums = 0;
    private static int status_sleep_nums = 0;

    public static DeviceManager getInstance() {
        // Creates the map on first call; every instance method reads devicesContainer directly and
        // needs it non-null.
        if (devicesContainer == null) {
            devicesContainer = new ConcurrentHashMap<String, Device>();
        }
        return mDeviceManger;
    }

    //from Dcdn
    public void updateDevice(DcdnDevice dcdnDevice, int dcdnType) {

        // Dcdn data matches entries by dcdnId, the same key Ubus uses for devices that report one.
        Device holder = devicesContainer.get(dcdnDevice.getDcdnId());
        // Miner entries are only enriched here, never created: their name, status and speeds come
        // from Ubus, so a miner absent from the map is ignored.
        if (dcdnDevice.getDeviceType() == Device.DEVICE_TYPE_MINER) {
            if (holder != null) {
                // Crystal counts are copied only for the blue Dcdn type; red counts arrive through
                // updateDeviceRedTodayCrystal.
                if (dcdnType == Const.DCDN_TYPE_BLUE) {
                    holder.setTodayCrystalNums(dcdnDevice.getTodayCrystalNums());
                    holder.setHistoryCrystalNums(dcdnDevice.getHistoryCrystalNums());
                }
                holder.setExternalIP(dcdnDevice.getExternalIP());
                holder.setCacheUpperDiskSizeLimit(dcdnDevice.getCacheUpperDiskSizeLimit());
                holder.setCachedUsedDiskSize(dcdnDevice.getCachedUsedDiskSize());
                holder.setCacheDir(dcdnDevice.getCacheDir());
                holder.setMaxUploadSpeed(dcdnDevice.getMaxUploadSpeed());
                holder.setLoginTime(dcdnDevice.getLoginTime());
                holder.setOfflineTime(dcdnDevice.getOfflineTime());
                // replace writes back only if the key is still present, so an entry removed in the
                // meantime is not brought back.
                devicesContainer.replace(dcdnDevice.getDcdnId(), holder);
            }
            return;
        }

        // Non-miner devices are created or fully refreshed from Dcdn data, including name, type
        // and status.
        if (holder != null) {
            holder.setDeviceName(dcdnDevice.getHostName());
            // setDeviceType also refreshes the logo id.
            holder.setDeviceType(dcdnDevice.getDeviceType());
            holder.setDeviceStatus(dcdnDevice.getDeviceStatus());
            if (dcdnType == Const.DCDN_TYPE_BLUE) {
                holder.setTodayCrystalNums(dcdnDevice.getTodayCrystalNums());
                holder.setHistoryCrystalNums(dcdnDevice.getHistoryCrystalNums());
            }
            holder.setCurDownloadSpeed(dcdnDevice.getCurDownloadSpeed());
            holder.setCurUploadSpeed(dcdnDevice.getCurUploadSpeed());
            holder.setExternalIP(dcdnDevice.getExternalIP());
            holder.setCacheUpperDiskSizeLimit(dcdnDevice.getCacheUpperDiskSizeLimit());
            holder.setCachedUsedDiskSize(dcdnDevice.getCachedUsedDiskSize());
            holder.setCacheDir(dcdnDevice.getCacheDir());
            holder.setMaxUploadSpeed(dcdnDevice.getMaxUploadSpeed());
            holder.setLoginTime(dcdnDevice.getLoginTime());
            holder.setOfflineTime(dcdnDevice.getOfflineTime());
            devicesContainer.replace(dcdnDevice.getDcdnId(), holder);
        } else {
            Device newDevcie = new Device();
            newDevcie.setDcdnId(dcdnDevice.getDcdnId());
            newDevcie.setDeviceName(dcdnDevice.getHostName());
            newDevcie.setDeviceType(dcdnDevice.getDeviceType());
            newDevcie.setDeviceStatus(dcdnDevice.getDeviceStatus());
            if (dcdnType == Const.DCDN_TYPE_BLUE) {
                newDevcie.setTodayCrystalNums(dcdnDevice.getTodayCrystalNums());
                newDevcie.setHistoryCrystalNums(dcdnDevice.getHistoryCrystalNums());
            }
            newDevcie.setCurDownloadSpeed(dcdnDevice.getCurDownloadSpeed());
            newDevcie.setCurUploadSpeed(dcdnDevice.getCurUploadSpeed());
            newDevcie.setExternalIP(dcdnDevice.getExternalIP());
            newDevcie.setCacheUpperDiskSizeLimit(dcdnDevice.getCacheUpperDiskSizeLimit());
            newDevcie.setCachedUsedDiskSize(dcdnDevice.getCachedUsedDiskSize());
            newDevcie.setCacheDir(dcdnDevice.getCacheDir());
            newDevcie.setMaxUploadSpeed(dcdnDevice.getMaxUploadSpeed());
            newDevcie.setLoginTime(dcdnDevice.getLoginTime());
            newDevcie.setOfflineTime(dcdnDevice.getOfflineTime());
            devicesContainer.put(dcdnDevice.getDcdnId(), newDevcie);
        }

    }

    //from Ubus
    public void updateDevice(UbusDevice ubusDevcie, long random) {

        String deviceId = ubusDevcie.getDeviceId();

        String dcdnId = ubusDevcie.getDcdnId();
        // Devices without a dcdnId are keyed by their deviceId instead; for example deviceId "d1"
        // with the empty marker is stored under "d1" with dcdnId "d1".
        if (dcdnId.equals(UbusConst.DEVICE_EMPTY_DCDN_ID)) {
            dcdnId = deviceId;
        } else {
            // Once a real dcdnId is reported, an older entry stored under the deviceId is dropped;
            // removeDevice deletes by that entry's dcdnId, which equals the deviceId for entries
            // made by the branch above.
            Device item = devicesContainer.get(deviceId);
            if (item != null) {
                removeDevice(item);
            }
        }

        Device holder = devicesContainer.get(dcdnId);
        if (holder != null) {
            holder.setDeviceId(ubusDevcie.getDeviceId());
            holder.setDeviceName(ubusDevcie.getDeviceName());
            holder.setSystemVersion(ubusDevcie.getSystemVersion());
            holder.setCurDownloadSpeed(ubusDevcie.getDcdnDownloadSpeed());
            holder.setCurUploadSpeed(ubusDevcie.getDcdnUploadSpeed());
            holder.setDeviceStatus(ubusDevcie.getDeviceStatus());
            holder.setExceptionMessage(ubusDevcie.getExceptionMessage());
            holder.setPaused(ubusDevcie.isPaused());
            // Marks the entry as seen in this refresh round, so updateUbusDevices keeps it.
            holder.setUbusRandom(random);

            devicesContainer.replace(dcdnId, holder);
        } else {
            Device newDevcie = new Device();
            newDevcie.setDcdnId(dcdnId);
            newDevcie.setSystemVersion(ubusDevcie.getSystemVersion());
            newDevcie.setDeviceName(ubusDevcie.getDeviceName());
            newDevcie.setDeviceId(ubusDevcie.getDeviceId());
            // Devices first seen through Ubus are always typed as miners.
            newDevcie.setDeviceType(Device.DEVICE_TYPE_MINER);
            newDevcie.setDeviceStatus(ubusDevcie.getDeviceStatus());
            newDevcie.setExceptionMessage(ubusDevcie.getExceptionMessage());
            newDevcie.setCurDownloadSpeed(ubusDevcie.getDcdnDownloadSpeed());
            newDevcie.setCurUploadSpeed(ubusDevcie.getDcdnUploadSpeed());
            newDevcie.setPaused(ubusDevcie.isPaused());
            newDevcie.setUbusRandom(random);

            devicesContainer.put(dcdnId, newDevcie);
        }
    }

    public void updateDcdnDevices(List<DcdnDevice> dcdnDeviceList, int dcdnType) {

        // A null list is logged and otherwise ignored.
        if (dcdnDeviceList == null) {
            Log.e(TAG, "null dcdn device list");
            return;
        }

        for (DcdnDevice item : dcdnDeviceList) {
            // Offline miners are skipped, so their stored status and speeds stay as Ubus last
            // reported them.
            if (!(item.getDeviceType() == Device.DEVICE_TYPE_MINER && item.getDeviceStatus() == Device.DEVICE_OFFLINE)) {
                updateDevice(item, dcdnType);
            }
        }
    }

    public void updateUbusDevices(List<UbusDevice> ubusDeviceList) {
        if (ubusDeviceList == null) {
            Log.e(TAG, "null ubus device list");
            return;
        }

        // Uptime in milliseconds serves as this round's stamp and is written into every device
        // updated below.
        long currentRandom = SystemClock.elapsedRealtime();
        for (UbusDevice item : ubusDeviceList) {
            updateDevice(item, currentRandom);
        }


        // Second pass: any miner not stamped in this round was absent from the list and is
        // removed, while non-miners are left alone. Example: the map holds miners A and B, the
        // list has only A, so B is removed.
        Iterator<Map.Entry<String, Device>> iterator = devicesContainer.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Device> entry = iterator.next();
            Device item = entry.getValue();
            if (item.getDeviceType() == Device.DEVICE_TYPE_MINER) {
                if (item.getUbusRandom() != currentRandom) {
                    iterator.remove();//接口响应已经认为该device断开连接
                }
            }
        }
    }

    /**
     * Unknown dcdnIds are added as bare entries holding only dcdnId and today's count. With no
     * name, dump leaves them out, and because their type and stamp default to 0, the next Ubus
     * refresh removes them unless Ubus reports that dcdnId.
     */
    public void updateDeviceRedTodayCrystal(List<RedDcdnQueryMineSummaryResp.RedCrystalTodayInfo> redCrystalTodayInfos) {
        for (RedDcdnQueryMineSummaryResp.RedCrystalTodayInfo info : redCrystalTodayInfos) {
            Device item = devicesContainer.get(info.getDcdnId());
            if (item == null) {
                item = new Device();
                item.setDcdnId(info.getDcdnId());
                devicesContainer.put(item.getDcdnId(), item);
            }
            item.setTodayCrystalNums(info.getTodayCrystal());
        }
    }

    /**
     * Removes by the device's dcdnId, not by object identity.
     */
    public void removeDevice(Device device) {
        devicesContainer.remove(device.getDcdnId());
    }

    public void removeAllDevices() {
        devicesContainer.clear();
    }

    /**
     * Appends to the caller's list without clearing it. If a comparator is given, the whole list
     * is sorted, earlier contents included.
     */
    public void dump(List<Device> deviceList, DeviceComparator deviceComparator) {

        for (Device item : devicesContainer.values()) {
            // Devices with a null name are left out, which also keeps DeviceNameComparator from
            // reading a null name.
            if (item.getDeviceName() != null) {
                deviceList.add(item);
            }
        }

        if (deviceComparator != null) {
            Collections.sort(deviceList, deviceComparator);
        }

    }

    public boolean isEmpty() {
        return devicesContainer.isEmpty();
    }

    /**
     * Returns the most favourable status present, checked in the order online, pause, sleep,
     * abnormal, offline. Example: no online devices, two paused and one offline gives
     * DEVICE_PAUSE. An empty map, or one holding only unknown codes, returns DEVICE_ONLINE, the
     * initial value.
     */
    public int getAllDeviceStatus() {
        int ret = Device.DEVICE_ONLINE;

        // The counters are static and reset here, so they reflect only the most recent call.
        status_online_nums = status_offline_nums = status_pause_nums = status_abnormal_nums = status_sleep_nums = 0;
        for (Device device : devicesContainer.values()) {
            switch (device.getDeviceStatus()) {
                case Device.DEVICE_ONLINE:
                    status_online_nums++;
                    break;
                case Device.DEVICE_PAUSE:
                    status_pause_nums++;
                    break;
                case Device.DEVICE_SLEEP:
                    status_sleep_nums++;
                    break;
                case Device.DEVICE_ABNORMAL:
                    status_abnormal_nums++;
                    break;
                case Device.DEVICE_OFFLINE:
                    status_offline_nums++;
                    break;
            }
        }

        if(status_online_nums > 0) {
            ret = Device.DEVICE_ONLINE;
        } else if (status_pause_nums > 0) {
            ret = Device.DEVICE_PAUSE;
        } else if (status_sleep_nums > 0) {
            ret = Device.DEVICE_SLEEP;
        } else if (status_abnormal_nums > 0) {
            ret = Device.DEVICE_ABNORMAL;
        } else if(status_offline_nums > 0) {
            ret = Device.DEVICE_OFFLINE;
        }

        return ret;
    }

    /**
     * Sums speeds of online devices only; devices in other statuses add nothing even if a speed is
     * stored. The upload total below uses the same rule.
     */
    public int getCurTotalDownloadSpeed() {

        int total_speed = 0;
        for (Device device : devicesContainer.values()) {
            if (device.getDeviceStatus() == Device.DEVICE_ONLINE) {
                total_speed += device.getCurDownloadSpeed();
            }
        }

        return total_speed;
    }

    public int getCurTotalUploadSpeed() {

        int total_speed = 0;
        for (Device device : devicesContainer.values()) {
            if (device.getDeviceStatus() == Device.DEVICE_ONLINE) {
                total_speed += device.getCurUploadSpeed();
            }
        }

        return total_speed;
    }

}
