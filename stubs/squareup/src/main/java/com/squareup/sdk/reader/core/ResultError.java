// Stand-in for the Square Reader SDK (card-reader payments, not on any registry here): only the
// members the SDK calls. It takes no payment: every checkout ends with an error, never a success.
package com.squareup.sdk.reader.core;

public final class ResultError<C extends Enum<C>> {

    private final C code;
    private final String message;

    public ResultError(C code, String message) {
        this.code = code;
        this.message = message;
    }

    public C getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
