// Stand-in for the Square Reader SDK (card-reader payments, not on any registry here): only the
// members the SDK calls. It takes no payment: every checkout ends with an error, never a success.
package com.squareup.sdk.reader.checkout;

import com.squareup.sdk.reader.core.Result;
import com.squareup.sdk.reader.core.ResultError;

public interface CheckoutActivityCallback {

    void onResult(Result<CheckoutResult, ResultError<CheckoutErrorCode>> result);
}
