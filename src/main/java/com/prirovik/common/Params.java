/*
 * Reads configuration values, either singly or as a set split on commas.
 */
package com.prirovik.common;

import java.util.HashSet;
import java.util.Set;

/**
 * 参数取值，值来自Config
 */
public class Params {

	public static String getValue(String name) {
		return Config.getAttribute(name);
	}

	/**
	 * 以逗号分隔的多个值
	 */
	public static Set getValues(String name) {
		String value = Config.getAttribute(name);
		if (value == null) {
			return null;
		}
		Set set = new HashSet();
		// "a, b,,a," yields {"a", "b", ""}: items are trimmed, duplicates merge, and split drops
		// the trailing empty item.
		String[] values = value.split(",");
		for (int i = 0; i < values.length; i++) {
			set.add(values[i].trim());
		}
		return set;
	}
}
