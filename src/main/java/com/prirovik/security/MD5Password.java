/*
 * True only when entered is non-null and its MD5 hex equals stored, ignoring case; a null stored
 * value gives false.
 */
package com.prirovik.security;

import com.prirovik.common.util.Encoder;

/**
 * MD5密码校验
 */
public class MD5Password {

	public static boolean checkPassword(String stored, String entered) {
		return entered != null && Encoder.str2md5(entered).equalsIgnoreCase(stored);
	}
}
