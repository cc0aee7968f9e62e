/*
 * Reasons a location fix failed: services disabled, permission denied once or permanently, a
 * general error, or GPS-only mode. toString gives the constant name.
 */
package com.elsadex.libs.spa.models;

public enum LocationFixFailReason {
	SERVICES_DISABLED("SERVICES_DISABLED", 0), PERMISSION_DENIED(
			"PERMISSION_DENIED", 1), PERMISSION_DENIED_NEVER_ASK_AGAIN(
			"PERMISSION_DENIED_NEVER_ASK_AGAIN", 2), ERROR("ERROR", 3), GPS_ONLY(
			"GPS_ONLY", 4);

	private final String stringValue;
	private final int intValue;

	private LocationFixFailReason(String toString, int value) {
		stringValue = toString;
		intValue = value;
	}

	@Override
	public String toString() {
		return stringValue;
	}
}
