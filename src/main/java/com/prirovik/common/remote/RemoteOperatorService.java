/*
 * Contract for looking up operators by code or by certificate, and for reading or storing an
 * operator's default year and set for each application.
 */
package com.prirovik.common.remote;

import com.prirovik.common.dto.OperatorDTO;

/**
 * 平台的操作员服务
 */
public interface RemoteOperatorService {

	public OperatorDTO getOperatorByCode(String code);

	/**
	 * 按证书序列号和证书用户名取操作员
	 */
	public OperatorDTO getOperatorByToken(String token, String userName);

	/**
	 * 返回{Integer 年度, String 年度名称, Integer 帐套, String 帐套名称}
	 */
	public Object[] getDefaultYearSet(Long guId, String appCode);

	public void setDefaultYearSet(Long guId, String appCode, Integer year, Integer setId);
}
