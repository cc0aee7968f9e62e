/*
 * Handles drag events for reordering tray items: on drag start it keeps the dragged view taken
 * from the event's local state, and on drop it reads the position tag of that view's image_item
 * child and passes it, with the drop coordinates, to the ImageTrayDragListener given at
 * construction. The draggedView field carries the view from the start event to the drop, so a drop
 * depends on an earlier start having stored it.
 */
package com.elsadex.libs.spa.listners;

import android.content.ClipDescription;
import android.view.DragEvent;
import android.view.View;

import com.elsadex.libs.spa.R;

public class DragEventListener implements View.OnDragListener {

    private ImageTrayDragListener mListener;
    View draggedView;

    public DragEventListener(ImageTrayDragListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onDrag(View v, DragEvent event) {
        final int action = event.getAction();
        switch (action) {
            case DragEvent.ACTION_DRAG_STARTED: {
                // Returning false for other MIME types, or for a drag with no view, means this view
                // gets no further events for that drag, so ACTION_DROP runs only with draggedView.
                if (event.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                    draggedView = (View) event.getLocalState();
                    return draggedView != null;
                }
                break;
            }
            case DragEvent.ACTION_DRAG_ENTERED: {
                break;
            }
            case DragEvent.ACTION_DRAG_LOCATION: {
                break;
            }
            case DragEvent.ACTION_DRAG_EXITED: {
                break;
            }
            case DragEvent.ACTION_DROP: {
                final float x = event.getX();
                final float y = event.getY();
                final View container = draggedView.findViewById(R.id.image_item);
                // The tag is cast and unboxed as an Integer, so the item view must carry its
                // position there.
                final int position = (Integer) container.getTag();
                mListener.onDragComplete(x, y, position);
                break;
            }
            case DragEvent.ACTION_DRAG_ENDED: {
                if (event.getResult()) {
                    // The drop was handled.
                }
            }
            default:
                break;
        }
        return true;
    }
}
