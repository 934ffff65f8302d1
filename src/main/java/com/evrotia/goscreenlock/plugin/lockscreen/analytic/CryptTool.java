/*
 * Encrypts a string for upload and returns it as Base64 text without line breaks.
 */
package com.evrotia.goscreenlock.plugin.lockscreen.analytic;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * 统计数据加密
 */
public class CryptTool {

	/**
	 * DES (ECB, PKCS5 padding) keyed by the first 8 bytes of the key, given as Base64 text.
	 * Returns null if the data or key is unusable, so Upload then sends nothing.
	 */
	public static String encrypt(String data, String key) {
		try {
			// DESKeySpec reads the first 8 bytes of the key's UTF-8 encoding. A shorter key
			// throws, and so does a null key or null data; all of these end in the null return.
			DESKeySpec keySpec = new DESKeySpec(key.getBytes("UTF-8"));
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(keySpec));
			return Base64.encodeToString(cipher.doFinal(data.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
