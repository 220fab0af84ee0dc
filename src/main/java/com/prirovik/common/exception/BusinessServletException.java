/*
 * Checked ServletException for business errors raised in servlets, which can optionally be flagged
 * to require a new login.
 */
package com.prirovik.common.exception;

import javax.servlet.ServletException;

/**
 * Servlet中的业务异常
 */
public class BusinessServletException extends ServletException {
	private static final long serialVersionUID = 1L;

	// 为true时，要求用户重新登录
	private boolean relogin = false;

	public BusinessServletException(String message) {
		super(message);
	}

	public BusinessServletException(String message, boolean relogin) {
		super(message);
		this.relogin = relogin;
	}

	public BusinessServletException(Exception e) {
		super(e);
	}

	public BusinessServletException(String message, Exception e) {
		super(message, e);
	}
}
