/*
 * Stand-in for the JIT certificate SDK (not served by any registry): reads userCert as a Base64 DER
 * X.509 certificate and answers its subject DN and serial number (hex) while it is within its dates.
 * authData is not checked: the stand-in has no authentication server to check it against.
 * The SDK reads its configuration from configPath; the stand-in only needs that folder to be there.
 */
package cn.com.jit.cinas.authentication.certauthen.ipml;

import cn.com.jit.cinas.authentication.AuthenException;
import cn.com.jit.cinas.authentication.certauthen.AuthenResult;
import cn.com.jit.cinas.authentication.certauthen.ICertAuthen;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

public class IIMCertAuthen implements ICertAuthen {

	private File configDir;

	public IIMCertAuthen(String configPath) {
		configDir = new File(configPath);
	}

	public AuthenResult authenticate(byte[] userCert, byte[] authData) throws AuthenException, IOException {
		if (!configDir.isDirectory()) {
			throw new AuthenException(new StringBuffer("找不到配置目录：").append(configDir).toString());
		}
		try {
			byte[] der = Base64.getMimeDecoder().decode(userCert);
			X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(der));
			cert.checkValidity();
			return new AuthenResult(cert.getSubjectX500Principal().getName(), cert.getSerialNumber().toString(16));
		} catch (Exception e) {
			throw new AuthenException(new StringBuffer("证书认证失败：").append(e.getMessage()).toString());
		}
	}
}
