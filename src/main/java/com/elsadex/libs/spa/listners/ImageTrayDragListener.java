package com.elsadex.libs.spa.listners;

/**
 * Callback to listen when cart tray items are being reordered. Returns (x,y) coordinate where the
 * dragged view has been dropped as well as originPosition from where the item is being dragged.
 */
public interface ImageTrayDragListener {
    /**
     * From DragEventListener, x and y are the drop point on the target view.
     */
    void onDragComplete(float x, float y, int originPosition);
}
