/*
 * Pairs a numeric code with a message. Both are set in the constructor, and the class exposes only
 * getters for them.
 */
package com.elsadex.libs.spa.models.spaApi;

public class SPAStatus {
    private int Code;
    private String Message;

    public SPAStatus(int code, String message) {
        Code = code;
        Message = message;
    }

    public int getCode() {
        return Code;
    }

    public String getMessage() {
        return Message;
    }
}
