/*
 * Encrypts text to Base64 AES ciphertext and decrypts it back with one static key, so output from
 * createEncryptor is accepted by createDecryptor on any instance.
 */
package com.prirovik.common.util;

import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 令牌的对称加密，密文为Base64文本
 */
public class Encrypt {

	private static final SecretKeySpec KEY = new SecretKeySpec("frame-passport-k".getBytes(), "AES");

	public String createEncryptor(String text) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, KEY);
			return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes("UTF-8")));
		} catch (Exception e) {
			throw new RuntimeException("加密失败！", e);
		}
	}

	/**
	 * 无法解密时返回null
	 */
	public String createDecryptor(String text) {
		// Bad Base64, ciphertext of the wrong length or padding, a null argument or any other
		// failure gives null instead of an exception.
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, KEY);
			return new String(cipher.doFinal(Base64.getDecoder().decode(text)), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}
}
