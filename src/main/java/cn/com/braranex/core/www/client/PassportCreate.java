/*
 * Builds URL-encoded encrypted tokens from a login name, optionally joined with a client IP and
 * the current time.
 */
package cn.com.braranex.core.www.client;

import com.prirovik.common.util.Encrypt;

import java.net.URLEncoder;
import java.security.AccessController;

import sun.security.action.GetPropertyAction;

public class PassportCreate {
	
	/**
	 * 生成令牌
	 * @param loginName    登录名称
	 */
	public static String create(String loginName){
		// The encrypted text is URL-encoded with the JVM's file.encoding property, read with
		// privileges, so the token can travel in a query string. Any failure is printed and
		// rethrown as an unchecked exception.
		try {
			Encrypt encrypt = new Encrypt();
			String enc = AccessController.doPrivileged(              
	                new GetPropertyAction("file.encoding"));
	        return URLEncoder.encode(encrypt.createEncryptor(loginName),enc);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("生成令牌失败！");
		}
	}
	
	/**
	 * 生成令牌
	 * @param loginName    登录名称
	 * @param clientIp     客户端IP地址
	 * @param tm           是否加入当前时间挫   true,加入
	 */
	public static String create(String loginName,String clientIp,boolean tm){
		try {
			// The plain text has the form name+ip+ with a trailing plus. A null name or IP appears
			// as the text null, and when tm is true the epoch milliseconds follow the last plus.
			String passport = new StringBuffer(String.valueOf(loginName)).append("+").append(clientIp).append("+").toString();              
			if(tm){
				passport = new StringBuffer(passport).append(System.currentTimeMillis()).toString();
			}			
			Encrypt encrypt = new Encrypt();
			String enc = AccessController.doPrivileged(              
	                new GetPropertyAction("file.encoding"));
	        return URLEncoder.encode(encrypt.createEncryptor(passport),enc);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("生成令牌失败！");
		}
	}

}
