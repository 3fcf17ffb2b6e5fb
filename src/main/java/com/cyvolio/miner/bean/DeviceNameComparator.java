/*
 * Sorts devices alphabetically by name, ignoring case; names must be non-null.
 */
package com.cyvolio.miner.bean;

public class DeviceNameComparator extends DeviceComparator {

    @Override
    public int compare(Device lhs, Device rhs) {
        return lhs.getDeviceName().compareToIgnoreCase(rhs.getDeviceName());
    }
}
