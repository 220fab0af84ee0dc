/*
 * Wraps a request so that values set on it override getHeader and getParameter; any name not set
 * falls through to the wrapped request.
 */
package com.prirovik.common.www;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * 可以改写请求头和请求参数的请求包装
 */
public class ProxyRequestWrapper extends HttpServletRequestWrapper {

	private Map headers = new HashMap();
	private Map parameters = new HashMap();

	public ProxyRequestWrapper(HttpServletRequest request) {
		super(request);
	}

	public void setHeader(String name, String value) {
		headers.put(name, value);
	}

	public void setParameter(String name, String value) {
		parameters.put(name, value);
	}

	public String getHeader(String name) {
		// The check uses containsKey, not null, so an override set to null hides the original
		// value; names match case-sensitively, unlike the container's own header lookup.
		if (headers.containsKey(name)) {
			return (String) headers.get(name);
		}
		return super.getHeader(name);
	}

	public String getParameter(String name) {
		if (parameters.containsKey(name)) {
			return (String) parameters.get(name);
		}
		return super.getParameter(name);
	}
}
