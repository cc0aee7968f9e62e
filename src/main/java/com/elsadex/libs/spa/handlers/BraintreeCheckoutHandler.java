/*
 * Abstract base that joins the three Braintree callbacks (nonce created, cancel, error) with one
 * method that starts a checkout.
 */
package com.elsadex.libs.spa.handlers;

import com.braintreepayments.api.interfaces.BraintreeCancelListener;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;

public abstract class BraintreeCheckoutHandler implements PaymentMethodNonceCreatedListener,
    BraintreeCancelListener, BraintreeErrorListener {
  public abstract void startCheckoutProcess();
}
