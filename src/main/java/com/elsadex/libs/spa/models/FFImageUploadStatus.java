/*
 * Upload states of an image: not started, in progress, failed, skipped or finished. toString
 * returns each constant's name.
 */
package com.elsadex.libs.spa.models;

public enum FFImageUploadStatus {
	IN_PROGRESS("IN_PROGRESS", 0), NOT_STARTED("NOT_STARTED", 1), FAILED(
			"FAILED", 2), SKIPPED("SKIPPED", 3), FINISHED("FINISHED", 4);

	private String stringValue;
	private int intValue;

	private FFImageUploadStatus(String toString, int value) {
		stringValue = toString;
		intValue = value;
	}

	@Override
	public String toString() {
		return stringValue;
	}
}
