/*
 * Hands out one lazily created instance per remote service. Each instance is built by reflection
 * from the class named under its config key and then kept in a static field for reuse.
 */
package com.prirovik.common.remote;

import com.prirovik.common.Config;
import com.prirovik.common.exception.BusinessException;

/**
 * 平台远程服务的入口，服务类由config.properties中的*.class.name指定
 */
public class Remote {

	private static RemoteOperatorService operatorService = null;
	private static RemoteOnlineUserService onlineUserService = null;
	private static RemoteFunctionService functionService = null;
	private static RemoteMessageService messageService = null;

	/**
	 * Synchronizing on the class lets concurrent first calls create only one instance; if creation
	 * fails, the field stays null, so a later call tries again.
	 */
	public static synchronized RemoteOperatorService getRemoteOperatorService() {
		if (operatorService == null) {
			// The cast is outside create's try, so a configured class that does not implement the
			// interface fails with ClassCastException, not BusinessException.
			operatorService = (RemoteOperatorService) create("remoteOperatorService.class.name");
		}
		return operatorService;
	}

	public static synchronized RemoteOnlineUserService getRemoteOnlineUserService() {
		if (onlineUserService == null) {
			onlineUserService = (RemoteOnlineUserService) create("remoteOnlineUserService.class.name");
		}
		return onlineUserService;
	}

	public static synchronized RemoteFunctionService getRemoteFunctionService() {
		if (functionService == null) {
			functionService = (RemoteFunctionService) create("remoteFunctionService.class.name");
		}
		return functionService;
	}

	public static synchronized RemoteMessageService getRemoteMessageService() {
		if (messageService == null) {
			messageService = (RemoteMessageService) create("remoteMessageService.class.name");
		}
		return messageService;
	}

	private static Object create(String name) {
		String className = Config.getAttribute(name);
		try {
			// The class needs a public no-argument constructor; a missing key gives a null class
			// name, which also ends in BusinessException.
			Class clazz = Class.forName(className);
			return clazz.newInstance();
		} catch (Exception e) {
			throw new BusinessException(new StringBuffer("实例化远程服务").append(className).append("失败！").toString());
		}
	}
}
