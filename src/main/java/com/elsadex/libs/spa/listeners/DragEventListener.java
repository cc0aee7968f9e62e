package com.elsadex.libs.spa.listeners;

import android.content.ClipDescription;
import android.view.DragEvent;
import android.view.View;
import android.widget.ImageView;

import com.elsadex.libs.spa.R;

/**
 * Drop target for tray items dragged from ViewHolder. It accepts only plain-text clips whose local
 * state is the dragged view.
 */
public class DragEventListener implements View.OnDragListener {
  private final ImageTrayDragListener mListener;
  /**
   * Set at drag start and read at drop, so the same listener must see both events of one drag.
   */
  private View draggedView;

  public DragEventListener(ImageTrayDragListener listener) {
    mListener = listener;
  }

  @Override
  public boolean onDrag(final View dropView, DragEvent event) {
    // Defines a variable to store the action type for the incoming event
    final int action = event.getAction();

    // Handles each of the expected events
    switch(action) {

      case DragEvent.ACTION_DRAG_STARTED:

        ClipDescription description = event.getClipDescription();
        // ViewHolder builds its ClipData with MIMETYPE_TEXT_PLAIN. A clip of any other type is
        // refused for this whole drag.
        if (description != null && description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
          // Returns true to indicate that the View can accept the dragged data.
          draggedView = (View) event.getLocalState();
          // Accept only if the local state is a view; otherwise this target gets no more events
          // until the drag ends.
          return draggedView != null;
        }

        // Returns false to indicate that, during the current drag and drop operation, this View
        // will not receive events again until ACTION_DRAG_ENDED is sent.
        break;
      case DragEvent.ACTION_DROP:
        if (draggedView != null) {
          // The position is taken from the tag of the image inside the dragged item view. It must
          // be a decimal integer string, for example "3", to parse.
          ImageView image = (ImageView) draggedView.findViewById(R.id.image_item);
          // Stays -1 when the tag does not parse, and onDragComplete is still called with -1.
          int position = -1;
          if (image != null && image.getTag() != null) {
            try {
              position = Integer.parseInt(image.getTag().toString());
            } catch (NumberFormatException e) {
              ;
            }

            float x = event.getX();
            float y = event.getY();
            mListener.onDragComplete(x, y, position);
          }
          // The drop counts as handled even when the item has no image or tag, so no
          // onDragComplete is sent.
          return true;
        }
        else {
          return false;
        }
    }
    return false;
  }
}
