/*
 * Wraps Des3Utils so that text is encrypted to Base64 without line breaks and decrypted back. The
 * key is either the caller's, a fixed default, or a fixed prefix with a user name appended.
 * Strings become bytes with the platform default charset both ways, and any exception yields null.
 */
package com.belvolix.blasttools.protocol;

import android.util.Base64;

public class CipherUtils {
	private static final String DefaultKey = "YOUR_3DES_KEY_24_BYTES__";
	private static final String FileKey = "YOUR_FILE_KEY_PREFIX";

	public static String encrypt(String key, String v) {
		String destString = "";
		try {
			byte[] data = v.getBytes();
			byte[] skey = key.getBytes();
			byte[] des_data = Des3Utils.encryptMode(skey, data);
			destString = Base64.encodeToString(des_data, Base64.NO_WRAP);
		} catch (Exception e) {
			return null;
		}
		return destString;
	}

	public static String decrypt(String key, String encrData) {
		String desString = "";
		try {
			byte[] skey = key.getBytes();
			byte[] data = encrData.getBytes();
			byte[] encryptedData = Base64.decode(data, Base64.NO_WRAP);
			byte[] des_data = Des3Utils.decryptMode(skey, encryptedData);
			desString = new String(des_data);
		} catch (Exception e) {
			return null;
		}
		return desString;
	}

	public static String encrypt(String v) {
		String destString = "";
		try {
			byte[] data = v.getBytes();
			byte[] skey = DefaultKey.getBytes();
			byte[] des_data = Des3Utils.encryptMode(skey, data);
			destString = Base64.encodeToString(des_data, Base64.NO_WRAP);
		} catch (Exception e) {
			return null;
		}
		return destString;
	}

	public static String decrypt(String encrData) {
		String desString = "";
		try {
			byte[] skey = DefaultKey.getBytes();
			byte[] data = encrData.getBytes();
			byte[] encryptedData = Base64.decode(data, Base64.NO_WRAP);
			byte[] des_data = Des3Utils.decryptMode(skey, encryptedData);
			desString = new String(des_data);
		} catch (Exception e) {
			return null;
		}
		return desString;
	}

	public static String fileEncrypt(String data, final String userName) {
		// Because the user name is appended to the key, data must be decrypted with the same name
		// it was encrypted with.
		String key = FileKey + userName;
		return encrypt(key, data);
	}
	
	public static String fileDecrypt(String encData, final String userName) {
		String key = FileKey + userName;
		return decrypt(key, encData);
	}
}
