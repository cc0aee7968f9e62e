// Stand-in for the Square Reader SDK (card-reader payments, not on any registry here): only the
// members the SDK calls. It takes no payment: every checkout ends with an error, never a success.
package com.squareup.sdk.reader.core;

public final class Result<S, E> {

    private final S successValue;
    private final E error;

    private Result(S successValue, E error) {
        this.successValue = successValue;
        this.error = error;
    }

    public static <S, E> Result<S, E> failure(E error) {
        return new Result<>(null, error);
    }

    public boolean isSuccess() {
        return error == null;
    }

    public S getSuccessValue() {
        if (!isSuccess()) {
            throw new IllegalStateException("Result is an error");
        }
        return successValue;
    }

    public E getError() {
        return error;
    }
}
