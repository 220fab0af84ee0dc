/*
 * Lazily creates one shared ISessionOperator, either from the configured class or as the
 * do-nothing default, and returns that same instance on every later call.
 */
package com.prirovik.common.www;

import com.prirovik.common.Config;
import com.prirovik.common.exception.BusinessException;

/**
 * 取得sessionOperator.class.name配置的会话操作类，未配置时为NoInitSessionAfterLogin
 */
public class SessionOperatorFactory {

	private static ISessionOperator sessionOperator = null;

	public static synchronized ISessionOperator getOperator() {
		if (sessionOperator == null) {
			String className = Config.getAttribute("sessionOperator.class.name");
			// An empty value counts as not configured, the same as a missing key.
			if (className == null || "".equals(className)) {
				sessionOperator = new NoInitSessionAfterLogin();
			} else {
				try {
					Class clazz = Class.forName(className);
					// The cast is inside the try, so a class of the wrong type also ends in
					// BusinessException; the field stays null, so the next call tries again.
					sessionOperator = (ISessionOperator) clazz.newInstance();
				} catch (Exception e) {
					throw new BusinessException("实例化Session操作类失败！");
				}
			}
		}
		return sessionOperator;
	}
}
