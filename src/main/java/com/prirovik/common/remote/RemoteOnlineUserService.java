/*
 * Contract for registering a logged-in operator under a key and session key, and for deleting that
 * key for an application.
 */
package com.prirovik.common.remote;

import com.prirovik.common.dto.OperatorDTO;

/**
 * 平台的在线用户服务
 */
public interface RemoteOnlineUserService {

	public OperatorDTO register(String key, String ip, String appCode, String sessionKey, OperatorDTO operator);

	public void delete(String key, String appCode);
}
