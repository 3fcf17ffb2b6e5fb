/*
 * Derives a device identifier of 16 uppercase hex characters. It prefers the Wi-Fi MAC address
 * with its colons stripped. Failing that, it takes the first non-empty value among the Android ID,
 * the telephony device ID and the SIM serial number, hashes it into a name-based UUID and folds
 * that into 16 hex digits. Shorter results are padded on the right with zeros.
 */
package com.cyvolio.common.encrypt;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.math.BigInteger;
import java.util.UUID;

/**
 * 产生用户的唯一标识
 */
public class PeerID {

	/**
	 * 获取peerid
	 */
	public static String getPeerId(Context context) {
		// Defaults to eight zero digits, so with no Wi-Fi MAC, or only the fixed placeholder that
		// current platform versions report, the parsed value is zero and the fallback identifiers
		// below are tried.
		String macaddr = "00000000";
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null) {
			WifiInfo info = wifiManager.getConnectionInfo();
			if (info != null) {
				String wifimac = info.getMacAddress();
				// 忽略系统返回的固定MAC值
				if (wifimac != null && wifimac.compareToIgnoreCase("02:00:00:00:00:00") != 0) {
					wifimac = wifimac.replaceAll(":", "");
					macaddr = wifimac;
				}
			}
		}

		BigInteger int64macaddr = new BigInteger(macaddr, 16);
		if (int64macaddr.longValue() == 0) {
			String androidId = android.provider.Settings.Secure.getString(context.getContentResolver(),
					android.provider.Settings.Secure.ANDROID_ID);
			// 忽略这个固定的android_id值
			if (androidId != null && androidId.compareToIgnoreCase("9774d56d682e549c") == 0) {
				androidId = "";
			}
			if (TextUtils.isEmpty(androidId)) {
				// imei
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				if (tm != null) {
					androidId = tm.getDeviceId();
				}
			}
			if (TextUtils.isEmpty(androidId)) {
				// SIM卡序列号
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				if (tm != null) {
					androidId = tm.getSimSerialNumber();
				}
			}
			// 由上面取得的标识生成uuid代替
			if (!TextUtils.isEmpty(androidId)) {
				// nameUUIDFromBytes builds an MD5-based version 3 UUID, and Long.hashCode folds
				// each 64-bit half to 32 bits by XOR-ing its upper and lower words.
				UUID uuid = UUID.nameUUIDFromBytes(androidId.getBytes());
				Long leastBits = uuid.getLeastSignificantBits();
				Long mostBits = uuid.getMostSignificantBits();
				String peerid1 = Integer.toHexString(leastBits.hashCode());
				// toHexString drops leading zeros, so the value is left-padded to 8 digits, e.g.
				// 0xabc becomes 00000abc.
				for (int i = peerid1.length(); i < 8; ++i) {
					peerid1 = "0" + peerid1;
				}
				String peerid2 = Integer.toHexString(mostBits.hashCode());
				for (int i = peerid2.length(); i < 8; ++i) {
					peerid2 = "0" + peerid2;
				}
				macaddr = peerid2 + peerid1;// 前8个字符来自最大有效位，后8个字符来自最小有效位
			}
		}

		// A colon-free MAC has 12 digits, so a1b2c3d4e5f6 becomes A1B2C3D4E5F60000 after this
		// padding and the uppercase step.
		for (int i = macaddr.length(); i < 16; ++i) {
			macaddr += "0";
		}

		macaddr = macaddr.toUpperCase();
		return macaddr;
	}
}
