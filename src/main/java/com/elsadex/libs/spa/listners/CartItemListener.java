package com.elsadex.libs.spa.listners;

import com.elsadex.libs.spa.models.CartItemDetails;

/**
 * Represents it to listener that cart item uploads have finished
 */
public interface CartItemListener {
    /**
     * Receives the details of the cart item once its uploads finish.
     */
    void onCartItemDetailsFinished(CartItemDetails cartItemDetails);
}
