/*
 * Sorts devices by a status rank in ascending order: paused and offline first, then abnormal,
 * sleep and online.
 */
package com.cyvolio.miner.bean;

public class DeviceStatusComparator extends DeviceComparator {

    @Override
    public int compare(Device lhs, Device rhs) {
        return toInt(lhs) - toInt(rhs);
    }

    /**
     * Paused and any unknown code keep the default rank 0, the same as offline; ranks stay within
     * 0 to 3, so the subtraction cannot overflow.
     */
    private int toInt(Device device) {
        int ret = 0;
        switch (device.getDeviceStatus()) {
            case Device.DEVICE_PAUSE:
                break;
            case Device.DEVICE_ONLINE:
                ret = 3;
                break;
            case Device.DEVICE_OFFLINE:
                ret = 0;
                break;
            case Device.DEVICE_ABNORMAL:
                ret = 1;
                break;
            case Device.DEVICE_SLEEP:
                ret = 2;
                break;
        }
        return ret;
    }
}
