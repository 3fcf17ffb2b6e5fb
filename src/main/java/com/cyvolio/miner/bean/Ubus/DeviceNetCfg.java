/*
 * Empty abstract type with no members; it adds no fields or behaviour.
 */
package com.cyvolio.miner.bean.Ubus;

public abstract class DeviceNetCfg {
}
