/*
 * Stand-in for the JIT certificate SDK (not served by any registry): the authentication failure.
 */
package cn.com.jit.cinas.authentication;

public class AuthenException extends Exception {
	private static final long serialVersionUID = 1L;

	public AuthenException(String message) {
		super(message);
	}
}
