/*
 * Serializable holder for one application's code, name, numeric guId and isSetAuth, filled by
 * Application.getApplicationByCode from configuration.
 */
package com.prirovik.common.dto;

import java.io.Serializable;

/**
 * 应用
 */
public class ApplicationDTO implements Serializable {
	private static final long serialVersionUID = 1L;

	private Long guId;
	private String code;
	private String name;
	/**
	 * Kept as the raw configured string; nothing here parses it, and it is null when the setauth
	 * key is absent.
	 */
	private String isSetAuth;

	public Long getGuId() {
		return guId;
	}

	public void setGuId(Long guId) {
		this.guId = guId;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIsSetAuth() {
		return isSetAuth;
	}

	public void setIsSetAuth(String isSetAuth) {
		this.isSetAuth = isSetAuth;
	}
}
