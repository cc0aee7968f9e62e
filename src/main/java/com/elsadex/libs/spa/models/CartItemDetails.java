/*
 * Mutable holder for a cart's item count, which defaults to zero.
 */
package com.elsadex.libs.spa.models;

public class CartItemDetails {

  private int mCartItemCount;

  public int getmCartItemCount() {
    return mCartItemCount;
  }

  public void setmCartItemCount(int mCartItemCount) {
    this.mCartItemCount = mCartItemCount;
  }
}
