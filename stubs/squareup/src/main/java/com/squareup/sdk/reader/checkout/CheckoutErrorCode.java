// Stand-in for the Square Reader SDK (card-reader payments, not on any registry here): only the
// members the SDK calls. It takes no payment: every checkout ends with an error, never a success.
package com.squareup.sdk.reader.checkout;

public enum CheckoutErrorCode {
    SDK_NOT_AUTHORIZED, CANCELED
}
