/*
 * Authenticates a user certificate against business data through the certificate SDK, which reads
 * its configuration from the classpath root directory. It returns the certificate's serial number
 * and subject DN in a map. It also builds six-character random strings from a fixed character set.
 */
package com.prirovik.common.util;

import cn.com.jit.cinas.authentication.AuthenException;
import cn.com.jit.cinas.authentication.certauthen.AuthenResult;
import cn.com.jit.cinas.authentication.certauthen.ICertAuthen;
import cn.com.jit.cinas.authentication.certauthen.ipml.IIMCertAuthen;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class JITIIMAuthUtil implements IJITAuthUtil {
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * length = 2 i == 0 authData(本次业务交易内容) || i == 1 userCert|CSP
	 */
	public Map approveCertificate(Object[] obj) throws IOException {
        //拿到应用程序配置文件的路径
        String path = new File(URI.create(this.getClass().getResource("/").toString())).getPath() + File.separator;

        
        //转为文件系统的路径（解码，保留根目录），告诉SDK该路径为配置文件的存放路径
        ICertAuthen certAuthen = new IIMCertAuthen(path);
        // The map stays empty when AuthenException or IOException is thrown, so a failed check
        // yields an empty map instead of an exception.
        Map map=new HashMap();
        try {
        	// obj needs at least two non-null elements: index 1 is the certificate and index 0 is
        	// the data. Both are turned into bytes with the platform default charset.
        	String userCert=obj[1].toString();
        	String authData=obj[0].toString();
			AuthenResult result = certAuthen.authenticate(userCert.getBytes(), authData.getBytes());
			String subject=result.getSubject();
			String serialNum = result.getSerialNumber();
			map.put("X509Certificate.SerialNumber", serialNum);
			map.put("X509Certificate.SubjectDN", subject);
        } catch (AuthenException e) {
	    	e.printStackTrace();
        }catch (IOException e) {
	    	e.printStackTrace();
        }
        return map;
	}
	public String generateRandomNum() throws IOException{
		String str = "1234567890abcdefghijklmnopqrstopqrstuvwxyz";
		int length = 6;
		char chars[] = str.toCharArray();
		StringBuffer randomNum = new StringBuffer();


		// Each pass draws an index from 0 to chars.length-1, giving six characters.
		for (int x = 0; x < length; x++) {
		//随机选取一个字符下标
		int i = RANDOM.nextInt(chars.length);

		//加入一个字符
		randomNum.append(chars[i]);
		}
	return randomNum.toString();
	}
}
