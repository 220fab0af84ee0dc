/*
 * Builds an ApplicationDTO from the configuration keys application.<code>.name, .guid and
 * .setauth, giving null when no name is configured, and reads the application.functionlog value.
 */
package com.prirovik.common;

import com.prirovik.common.dto.ApplicationDTO;

/**
 * 应用信息，来自Config中的application.<code>.*配置
 */
public class Application {

	public static ApplicationDTO getApplicationByCode(String code) {
		String prefix = new StringBuffer("application.").append(code).toString();
		String name = Config.getAttribute(prefix + ".name");
		if (name == null) {
			return null;
		}
		ApplicationDTO dto = new ApplicationDTO();
		dto.setCode(code);
		dto.setName(name);
		// A configured name whose guid is missing or not numeric makes Long.valueOf throw
		// NumberFormatException.
		dto.setGuId(Long.valueOf(Config.getAttribute(prefix + ".guid")));
		dto.setIsSetAuth(Config.getAttribute(prefix + ".setauth"));
		return dto;
	}

	public static String getFunctionLog() {
		return Config.getAttribute("application.functionlog");
	}
}
