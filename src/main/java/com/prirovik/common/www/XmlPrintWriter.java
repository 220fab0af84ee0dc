/*
 * PrintWriter whose append overloads return XmlPrintWriter for chaining and write a null value as
 * the text "null".
 */
package com.prirovik.common.www;

import java.io.PrintWriter;
import java.io.Writer;

/**
 * 输出XML的PrintWriter，append可以接收任何值并连续调用
 */
public class XmlPrintWriter extends PrintWriter {

	public XmlPrintWriter(Writer out) {
		super(out);
	}

	public XmlPrintWriter append(String value) {
		// PrintWriter write does not throw on I/O failure and reports it only through checkError.
		write(String.valueOf(value));
		return this;
	}

	public XmlPrintWriter append(Object value) {
		write(String.valueOf(value));
		return this;
	}
}
