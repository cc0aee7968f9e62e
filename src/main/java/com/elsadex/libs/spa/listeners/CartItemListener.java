/*
 * Callback delivering finished cart item details, such as item count.
 */
package com.elsadex.libs.spa.listeners;

import com.elsadex.libs.spa.models.CartItemDetails;

public interface CartItemListener {
  void onCartItemDetailsFinished(CartItemDetails cartItemDetails);
}
