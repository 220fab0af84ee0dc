/*
 * Loads config.properties from the classpath root once, on first use, into one shared Properties
 * object, and serves either single values or every value under a dotted prefix from it.
 */
package com.prirovik.common;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * 读取类路径下的config.properties配置
 */
public class Config {

	private static Properties props = null;

	/**
	 * Synchronized so that concurrent first calls load the file only once; if loading fails, props
	 * stays null and the next call tries again.
	 */
	private static synchronized Properties getProperties() {
		if (props == null) {
			Properties p = new Properties();
			try {
				InputStream is = Config.class.getResourceAsStream("/config.properties");
				try {
					p.load(is);
				} finally {
					is.close();
				}
			} catch (Exception e) {
				throw new RuntimeException("读取配置文件config.properties失败！", e);
			}
			props = p;
		}
		return props;
	}

	public static String getAttribute(String name) {
		return getProperties().getProperty(name);
	}

	/**
	 * 取出所有prefix.X=v的配置，返回X->v
	 */
	public static Map getAttributesMap(String prefix) {
		Map map = new HashMap();
		// With prefix "application", the key application.functionlog becomes the map entry
		// functionlog.
		String start = new StringBuffer(prefix).append(".").toString();
		Properties p = getProperties();
		Iterator it = p.keySet().iterator();
		while (it.hasNext()) {
			String name = (String) it.next();
			if (name.startsWith(start)) {
				map.put(name.substring(start.length()), p.getProperty(name));
			}
		}
		return map;
	}
}
