/*
 * Stand-in for the JIT certificate SDK (not served by any registry): what a certificate authentication answers.
 */
package cn.com.jit.cinas.authentication.certauthen;

public class AuthenResult {

	private String subject;
	private String serialNumber;

	public AuthenResult(String subject, String serialNumber) {
		this.subject = subject;
		this.serialNumber = serialNumber;
	}

	public String getSubject() {
		return subject;
	}

	public String getSerialNumber() {
		return serialNumber;
	}
}
