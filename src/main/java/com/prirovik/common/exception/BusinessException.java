/*
 * Unchecked exception carrying a user-facing message; nonLoginExcetion builds the one used when
 * there is no login.
 */
package com.prirovik.common.exception;

/**
 * 业务异常
 */
public class BusinessException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public BusinessException(String message) {
		super(message);
	}

	public static BusinessException nonLoginExcetion() {
		return new BusinessException("系统尚未登录，请重新登录！");
	}
}
