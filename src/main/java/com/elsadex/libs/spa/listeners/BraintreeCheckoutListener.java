/*
 * Receives a checkout's single result: a status and optional string details.
 */
package com.elsadex.libs.spa.listeners;

import com.elsadex.libs.spa.models.BraintreeStatus;

import java.util.Map;

public interface BraintreeCheckoutListener {
  void finishedCheckout(BraintreeStatus status, Map<String, String> extraInfo);
}
