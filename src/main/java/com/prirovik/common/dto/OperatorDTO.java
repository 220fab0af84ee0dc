/*
 * Serializable holder for an operator as the remote operator and online-user services return it,
 * with guId, code, name, password and login type; the login type is kept as a string code, not as
 * a number.
 */
package com.prirovik.common.dto;

import java.io.Serializable;

/**
 * 操作员
 */
public class OperatorDTO implements Serializable {
	private static final long serialVersionUID = 1L;

	private Long guId;
	private String code;
	private String name;
	private String password;
	// 登录方式：0 密码，1 USB，2 混合
	private String loginType;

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

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getLoginType() {
		return loginType;
	}

	public void setLoginType(String loginType) {
		this.loginType = loginType;
	}
}
