/*
 * Told when a tray image is dropped: its coordinates and position.
 */
package com.elsadex.libs.spa.listeners;

public interface ImageTrayDragListener {
  void onDragComplete(float x, float y, int position);
}
