/*
 * Holds a miner's network settings as four strings that Gson maps to the mode, ipv4, netmask and
 * route keys. equals compares all four by value and treats two nulls as equal. hashCode uses only
 * netType, which stays consistent with equals because equal objects share netType. copyTo
 * overwrites another instance's four fields with this one's.
 */
package com.cyvolio.miner.bean.Ubus;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A miner's network configuration as get_network returns it and set_network takes it:
 * {"mode":"dhcp"|"static","ipv4":...,"netmask":...,"route":...}.
 */
public class UbusDeviceNetCfg extends DeviceNetCfg implements Serializable {
	/**
	 * A fixed id keeps the serialized form's version stable when the class is rebuilt.
	 */
	private static final long serialVersionUID = 6094311508370851617L;

	@SerializedName("mode")
	@Expose
	private String netType;

	@SerializedName("ipv4")
	@Expose
	private String ip;

	@SerializedName("netmask")
	@Expose
	private String netmask;

	@SerializedName("route")
	@Expose
	private String gateway;

	public String getNetType() {
		return netType;
	}

	public void setNetType(String netType) {
		this.netType = netType;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getNetmask() {
		return netmask;
	}

	public void setNetmask(String netmask) {
		this.netmask = netmask;
	}

	public String getGateway() {
		return gateway;
	}

	public void setGateway(String gateway) {
		this.gateway = gateway;
	}

	/**
	 * Only these four fields are copied, and fields inherited from DeviceNetCfg are left as they
	 * are on other.
	 */
	public void copyTo(UbusDeviceNetCfg other) {
		other.netType = netType;
		other.ip = ip;
		other.netmask = netmask;
		other.gateway = gateway;
	}

	@Override
	public boolean equals(Object o) {
		// instanceof is false for null, so equals(null) returns false without a null check.
		if (!(o instanceof UbusDeviceNetCfg)) {
			return false;
		}
		UbusDeviceNetCfg other = (UbusDeviceNetCfg) o;
		return same(netType, other.netType) && same(ip, other.ip)
				&& same(netmask, other.netmask) && same(gateway, other.gateway);
	}

	@Override
	public int hashCode() {
		// Two "dhcp" configs with different IPs hash alike yet are unequal, which is allowed;
		// equal configs always hash alike.
		return netType == null ? 0 : netType.hashCode();
	}

	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
