/*
 * Serializable, immutable group of four strings fixed by the constructor, with getters and no
 * setters; nothing is checked, so null values are kept as given.
 */
package com.prirovik.common.www.plugin;

import java.io.Serializable;

/**
 * 应用自定义参数，由会话操作类放入application_self_params
 */
public class SelfParameter implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String value;
	private String nameText;
	private String valueText;

	public SelfParameter(String name, String value, String nameText, String valueText) {
		this.name = name;
		this.value = value;
		this.nameText = nameText;
		this.valueText = valueText;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String getNameText() {
		return nameText;
	}

	public String getValueText() {
		return valueText;
	}
}
