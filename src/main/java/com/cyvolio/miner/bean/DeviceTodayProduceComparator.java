/*
 * Sorts devices by today's crystal count, highest first.
 */
package com.cyvolio.miner.bean;

public class DeviceTodayProduceComparator extends DeviceComparator {

    @Override
    public int compare(Device lhs, Device rhs) {
        // Both values are truncated to int before comparing, so 5.9 and 5.1 compare equal.
        return (int) rhs.getTodayCrystalNums() - (int) lhs.getTodayCrystalNums();
    }

}
