/*
 * Computes SHA-1 digests as raw bytes or as lowercase hex; the string overload hashes the string's
 * default-charset bytes and writes two digits per byte, and if SHA-1 is unavailable the results
 * are null and the empty string.
 */
package com.cyvolio.common.encrypt;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA1 {

	public static byte[] encrypt(byte[] src) {
		MessageDigest md = null;
		byte[] dest = null;
		try {
			md = MessageDigest.getInstance("SHA-1");
			dest = md.digest(src);
		} catch (NoSuchAlgorithmException nsae) {
			nsae.printStackTrace();
		}
		return dest;
	}

	public static String encrypt(String src) {
		byte[] data = encrypt(src.getBytes());
		char hex[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a',
				'b', 'c', 'd', 'e', 'f' };
		String result = "";
		if (data != null) {
			StringBuilder sb = new StringBuilder(32);
			for (byte b : data) {
				// The mask removes sign extension, so byte 0x9c yields the digits 9 and c.
				sb.append(hex[(b >> 4) & 0x0f]);
				sb.append(hex[(b >> 0) & 0x0f]);
			}
			result = sb.toString();
		}
		return result;
	}
}
