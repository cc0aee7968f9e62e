/*
 * Runs a one-time PayPal payment through Braintree and turns each outcome into exactly one
 * finishedCheckout call on the stored listener. startCheckoutProcess sends a request built from
 * the stored amount and currency, and the result comes back through this object's callback methods
 * rather than as a return value. A created nonce gives a success status plus a string map of payer
 * details, a cancel gives two nulls, and an error gives a failure status with no map.
 */
package com.elsadex.libs.spa.handlers;

import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.PayPal;
import com.braintreepayments.api.exceptions.BraintreeError;
import com.braintreepayments.api.exceptions.ErrorWithResponse;
import com.braintreepayments.api.models.PayPalAccountNonce;
import com.braintreepayments.api.models.PayPalRequest;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.braintreepayments.api.models.PostalAddress;
import com.elsadex.libs.spa.listeners.BraintreeCheckoutListener;
import com.elsadex.libs.spa.models.BraintreeFieldError;
import com.elsadex.libs.spa.models.BraintreeStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PayPalCheckoutHandler extends BraintreeCheckoutHandler {
  private final String currency;
  /**
   * Kept as a string and used twice: as the PayPal request amount and as the "cost" entry returned
   * on success.
   */
  private final String transactionAmount;

  private final BraintreeFragment braintreeFragment;
  private final BraintreeCheckoutListener listener;

  public PayPalCheckoutHandler(BraintreeFragment braintreeFragment,
      String transactionAmount, String currency, BraintreeCheckoutListener listener) {
    this.currency = currency;
    this.transactionAmount = transactionAmount;
    this.braintreeFragment = braintreeFragment;
    this.listener = listener;
  }

  @Override public void startCheckoutProcess() {
    PayPalRequest request = new PayPalRequest(this.transactionAmount)
        .currencyCode(this.currency);
    // Returns nothing; the outcome arrives later through onPaymentMethodNonceCreated, onCancel or
    // onError.
    PayPal.requestOneTimePayment(this.braintreeFragment, request);
  }

  @Override public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce) {
    String nonce = paymentMethodNonce.getNonce();

    // Payer fields default to empty strings, so a nonce that is not a PayPalAccountNonce still
    // yields a map with every key present.
    String firstName = "";
    String lastName = "";
    String phoneNum = "";
    String email = "";

    String line1 = "";
    String line2 = "";
    String city = "";
    String state = "";
    String zip = "";
    String countryCode = "";
    if (paymentMethodNonce instanceof PayPalAccountNonce) {
      PayPalAccountNonce payPalAccountNonce = (PayPalAccountNonce) paymentMethodNonce;
      firstName = payPalAccountNonce.getFirstName();
      lastName = payPalAccountNonce.getLastName();
      phoneNum = payPalAccountNonce.getPhone();
      email = payPalAccountNonce.getEmail();

      // Billing address fields are read only inside this branch.
      PostalAddress address = payPalAccountNonce.getBillingAddress();
      line1 = address.getStreetAddress();
      line2 = address.getExtendedAddress();
      city = address.getLocality();
      state = address.getRegion();
      zip = address.getPostalCode();
    }

    // These keys are what the listener reads. For example, a request for "10.00" returns "cost" =
    // "10.00" next to the nonce and payer details.
    Map<String, String> checkoutInfo = new HashMap<String, String>();
    checkoutInfo.put("nonceValue", nonce);
    checkoutInfo.put("firstName", firstName);
    checkoutInfo.put("lastName", lastName);
    checkoutInfo.put("phoneNumber", phoneNum);
    checkoutInfo.put("email", email);
    checkoutInfo.put("line1", line1);
    checkoutInfo.put("line2", line2);
    checkoutInfo.put("city", city);
    checkoutInfo.put("state", state);
    checkoutInfo.put("zip", zip);
    checkoutInfo.put("cost", this.transactionAmount);
    this.listener.finishedCheckout(new BraintreeStatus(true), checkoutInfo);
  }

  /**
   * A cancel is reported as a null status and a null map, so the listener can tell it apart from
   * success or failure only by that null.
   */
  @Override public void onCancel(int requestCode) {
    this.listener.finishedCheckout(null, null);
  }

  /**
   * Builds a failure status. Errors that carry a server response keep their message, status code,
   * raw response and nested field errors; any other exception gets a fixed message.
   */
  @Override public void onError(Exception error) {
    BraintreeStatus status;
    if (error instanceof ErrorWithResponse) {
      ErrorWithResponse errorWithResponse = (ErrorWithResponse) error;

      ArrayList<BraintreeFieldError> errors = new ArrayList<BraintreeFieldError>();
      // Each top-level field error is converted with its whole nested subtree.
      for (BraintreeError errorSub : errorWithResponse.getFieldErrors()) {
        BraintreeFieldError errorToAdd = createFieldErrorHelper(errorSub);
        errors.add(errorToAdd);
      }

      status = new BraintreeStatus(false,
          errorWithResponse.getMessage(), errorWithResponse.getStatusCode(),
          errorWithResponse.getErrorResponse(), errors);
    } else {
      // The two-argument constructor fills in status code -1, an empty error response and no field
      // errors.
      status = new BraintreeStatus(false, "Non-user data error");
    }
    this.listener.finishedCheckout(status, null);
  }

  /**
   * Recursively copies a BraintreeError tree into BraintreeFieldError objects. An error with no
   * nested errors becomes a leaf. An error with nested errors, such as "credit_card" holding one
   * "number" error, becomes a parent with one child leaf, so depth matches the input.
   */
  private BraintreeFieldError createFieldErrorHelper(BraintreeError error) {
    if (error.getFieldErrors().size() == 0) {
      return new BraintreeFieldError(error.getMessage(), error.getField());
    }
    ArrayList<BraintreeFieldError> fieldErrors = new ArrayList<BraintreeFieldError>();
    for (BraintreeError subError : error.getFieldErrors()) {
      BraintreeFieldError toAdd = createFieldErrorHelper(subError);
      fieldErrors.add(toAdd);
    }
    return new BraintreeFieldError(error.getMessage(), error.getField(), fieldErrors);
  }
}
