/*
 * Base type for the interchangeable sort orders that DeviceManager.dump accepts.
 */
package com.cyvolio.miner.bean;

import java.util.Comparator;

public abstract class DeviceComparator implements Comparator<Device> {

    @Override
    public abstract int compare(Device lhs, Device rhs);
}
