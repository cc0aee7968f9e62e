// Stand-in for the Square Reader SDK (card-reader payments, not on any registry here): only the
// members the SDK calls. It takes no payment: every checkout ends with an error, never a success.
package com.squareup.sdk.reader;

import com.squareup.sdk.reader.checkout.CheckoutManager;

public final class ReaderSdk {

    private static final CheckoutManager CHECKOUT_MANAGER = new CheckoutManager();

    private ReaderSdk() {
    }

    public static CheckoutManager checkoutManager() {
        return CHECKOUT_MANAGER;
    }
}
