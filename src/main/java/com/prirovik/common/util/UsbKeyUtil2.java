/*
 * Verifies a detached PKCS#7 signature against its original text and, when the check succeeds,
 * reports the signing certificate's serial number and subject.
 */
package com.prirovik.common.util;

import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

/**
 * USB网关方式的证书认证：signed为USB Key对原文做的分离式PKCS#7签名（Base64），内含签名证书
 */
public class UsbKeyUtil2 extends JITIIMAuthUtil {

	/**
	 * obj[0] 原文，obj[1] 签名；验证不通过时返回空Map
	 */
	public Map approveCertificate(Object[] obj) {
		Map map = new HashMap();
		try {
			// The original text is turned into bytes with the platform default charset, so the
			// signer must have signed those same bytes; the MIME decoder tolerates line breaks in
			// the Base64.
			CMSSignedData signed = new CMSSignedData(new CMSProcessableByteArray(obj[0].toString().getBytes()),
					Base64.getMimeDecoder().decode(obj[1].toString()));
			// Only the first signer is checked, using the embedded certificate that matches its
			// signer ID.
			SignerInformation signer = (SignerInformation) signed.getSignerInfos().getSigners().iterator().next();
			X509CertificateHolder holder = (X509CertificateHolder) signed.getCertificates().getMatches(signer.getSID()).iterator().next();
			X509Certificate cert = new JcaX509CertificateConverter().getCertificate(holder);
			// Throws for a certificate outside its validity period, and the catch turns that into
			// an empty map.
			cert.checkValidity();
			if (signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert))) {
				// The serial is written in hex without leading zeros, so 0x1a2b3c01 becomes
				// "1a2b3c01"; the subject is in RFC 2253 form.
				map.put("X509Certificate.SerialNumber", cert.getSerialNumber().toString(16));
				map.put("X509Certificate.SubjectDN", cert.getSubjectX500Principal().getName());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return map;
	}
}
