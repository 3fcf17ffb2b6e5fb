/*
 * Hex-encodes the MD5 digest of a string, two lowercase characters per digest byte, so the result
 * has 32 characters.
 */
package com.cyvolio.common.encrypt;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

	/**
	 * MD5摘要的小写十六进制串；摘要不可用时返回空串。
	 */
	public static String encrypt(String src) {
		char hex[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a',
				'b', 'c', 'd', 'e', 'f' };
		StringBuilder sb = new StringBuilder(32);
		try {
			for (byte b : MessageDigest.getInstance("MD5").digest(src.getBytes())) {
				// The mask undoes sign extension. For example, byte 0xAB is -85, -85 >> 4 is -6,
				// and -6 & 0x0f is 10, so 'a' is written first; 0xAB & 0x0f then gives 'b'.
				sb.append(hex[(b >> 4) & 0x0f]);
				sb.append(hex[b & 0x0f]);
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}
}
