package com.elsadex.libs.spa;

import android.content.Context;

/**
 * Status the SDK closes with. The value is the ordinal: it is sent to the host as STATUS_CODE,
 * and the page's handleError passes it back as an index into values().
 */
public enum FFSDKStatusCode {
    FATAL_ERROR,
    INVALID_API_KEY,
    NO_INTERNET,
    NO_VALID_IMAGES,
    ORDER_COMPLETE,
    PROMOCODE_INVALID_FORMAT,
    SERVER_UNAVAILABLE,
    USERID_INVALID_FORMAT,
    USER_CANCELED;

    public int getValue() {
        return ordinal();
    }

    /**
     * An unknown value gives FATAL_ERROR.
     */
    public static FFSDKStatusCode getErrorFromInt(int value) {
        FFSDKStatusCode[] codes = values();
        return value >= 0 && value < codes.length ? codes[value] : FATAL_ERROR;
    }

    /**
     * Readable text for a status. For ORDER_COMPLETE, extra is the order id.
     */
    public static String GetMessage(FFSDKStatusCode code, Context context, String extra) {
        switch (code) {
            case INVALID_API_KEY:
                return "The API key is invalid.";
            case NO_INTERNET:
                return context.getString(R.string.no_internet_error_msg);
            case NO_VALID_IMAGES:
                return "None of the images are valid.";
            case ORDER_COMPLETE:
                return "Order complete. Order id: " + extra;
            case PROMOCODE_INVALID_FORMAT:
                return "The promo code has an invalid format.";
            case SERVER_UNAVAILABLE:
                return context.getString(R.string.server_failed);
            case USERID_INVALID_FORMAT:
                return "The user id has an invalid format.";
            case USER_CANCELED:
                return "The user canceled.";
            default:
                return context.getString(R.string.handle_fatal_error);
        }
    }
}
