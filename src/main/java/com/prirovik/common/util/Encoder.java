/*
 * Computes the MD5 digest of a string's UTF-8 bytes, written as 32 lowercase hex characters.
 */
package com.prirovik.common.util;

import java.security.MessageDigest;

/**
 * 摘要工具
 */
public class Encoder {

	/**
	 * 字符串的MD5，小写十六进制
	 */
	public static String str2md5(String str) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(str.getBytes("UTF-8"));
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < digest.length; i++) {
				// OR-ing in 0x100 forces three hex digits so that substring(1) keeps a leading
				// zero: byte 0x0a gives "10a", then "0a".
				sb.append(Integer.toHexString((digest[i] & 0xff) | 0x100).substring(1));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException("MD5加密失败！", e);
		}
	}
}
