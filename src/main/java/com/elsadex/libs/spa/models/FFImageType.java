/*
 * Marks whether an image is local or given by URL; toString returns the constant name.
 */
package com.elsadex.libs.spa.models;

public enum FFImageType {
	LOCAL("LOCAL", 0), URL("URL", 1);
	
	private String stringValue;
	private int intValue;

	private FFImageType(String toString, int value) {
		stringValue = toString;
		intValue = value;
	}

	@Override
	public String toString() {
		return stringValue;
	}
}
