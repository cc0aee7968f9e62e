/*
 * Callback fired when the add-more-photos tile is tapped.
 */
package com.elsadex.libs.spa.listeners;

public interface AddMorePhotosListener {
  void onAddMorePhotosTapped();
}
