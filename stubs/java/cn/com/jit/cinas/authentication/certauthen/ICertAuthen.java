/*
 * Stand-in for the JIT certificate SDK (not served by any registry): the certificate authentication.
 */
package cn.com.jit.cinas.authentication.certauthen;

import cn.com.jit.cinas.authentication.AuthenException;

import java.io.IOException;

public interface ICertAuthen {

	public AuthenResult authenticate(byte[] userCert, byte[] authData) throws AuthenException, IOException;
}
