/*
 * Contract for the functions an operator is permitted and the permission-filtered menu XML, per
 * application and set.
 */
package com.prirovik.common.remote;

import java.util.Set;

/**
 * 平台的功能权限服务
 */
public interface RemoteFunctionService {

	public Set getFunctionsByOperGuId(Long operGuId, String appCode, Integer setId);

	/**
	 * 菜单的XML，只含有权限的菜单项
	 */
	public String getMenuByOperGuId(Long operGuId, String appCode, Integer setId);
}
