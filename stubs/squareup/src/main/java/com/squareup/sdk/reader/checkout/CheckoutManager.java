// Stand-in for the Square Reader SDK (card-reader payments, not on any registry here): only the
// members the SDK calls. It takes no payment: every checkout ends with an error, never a success.
package com.squareup.sdk.reader.checkout;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.squareup.sdk.reader.core.CallbackReference;
import com.squareup.sdk.reader.core.Result;
import com.squareup.sdk.reader.core.ResultError;

import java.util.ArrayList;
import java.util.List;

public final class CheckoutManager {

    private final List<CheckoutActivityCallback> callbacks = new ArrayList<>();

    public CallbackReference addCheckoutActivityCallback(final CheckoutActivityCallback callback) {
        callbacks.add(callback);
        return new CallbackReference() {
            @Override
            public void clear() {
                callbacks.remove(callback);
            }
        };
    }

    /**
     * No card reader is here, so the checkout fails. The result reaches each registered callback
     * on the main thread, as it would once the checkout screen has closed.
     */
    public void startCheckoutActivity(Context context, CheckoutParameters parameters) {
        final Result<CheckoutResult, ResultError<CheckoutErrorCode>> result = Result.failure(
                new ResultError<>(CheckoutErrorCode.SDK_NOT_AUTHORIZED, "card reader not available"));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (CheckoutActivityCallback callback : new ArrayList<>(callbacks)) {
                    callback.onResult(result);
                }
            }
        });
    }
}
