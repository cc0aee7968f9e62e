/*
 * Row holder for an image thumbnail that starts a system drag after a 100 ms press. The drag
 * carries the row's tag as plain text and the row view as local state, which is what
 * DragEventListener checks for and reads on drop. Rows whose image tag is "-1" ignore touches
 * entirely.
 */
package com.elsadex.libs.spa.models;

import android.content.ClipData;
import android.content.ClipDescription;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.elsadex.libs.spa.R;

public class ViewHolder extends RecyclerView.ViewHolder implements View.OnTouchListener {
  public final ImageView image;
  private boolean isLongPress;
  private float initialY;
  private float currentY;
  private int yThreshold;

  public ViewHolder(final View itemView) {
    super(itemView);
    image = (ImageView) itemView.findViewById(R.id.image_item);
    itemView.setOnTouchListener(this);
  }

  @Override
  public boolean onTouch(final View view, MotionEvent event) {
    // Returning false here lets the add-more-photos tile handle its own click instead of being
    // dragged.
    if (image.getTag().toString().equals(String.valueOf(-1))) {
      return false;
    }
    if(event.getAction()==MotionEvent.ACTION_DOWN) {
      initialY = event.getY();
      // A cancel with less vertical movement than an eighth of the row height counts as a still
      // press. For example, a 160 px row gives a 20 px threshold.
      yThreshold = view.getHeight() / 8;
      isLongPress = true;
      Handler handler = new Handler();
      final View dragView = view;
      // If ACTION_UP arrives within 100 ms, isLongPress is already false and no drag starts.
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          if (isLongPress) {
            // The plain-text MIME type is required, because the drop target accepts a drag only
            // when the clip has this type.
            ClipData.Item item = new ClipData.Item((CharSequence)dragView.getTag());
            ClipData dragData = new ClipData((CharSequence)dragView.getTag(),
                new String[] { ClipDescription.MIMETYPE_TEXT_PLAIN },
                item);
            View.DragShadowBuilder shadow = new View.DragShadowBuilder(dragView);

          /*
           * Starts the drag
           */

            dragView.startDrag(dragData, // the data to be dragged
                shadow, // the drag shadow builder
                dragView, // local state: the dragged view
                0 // flags (not currently used, set to 0)
            );
          }
        }
      }, 100);
    }
    else if (event.getAction() == MotionEvent.ACTION_UP) {
      isLongPress = false;
    } else if (event.getAction() == MotionEvent.ACTION_CANCEL && Math.abs(currentY - initialY) < yThreshold) {
      isLongPress = false;
    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
      currentY = event.getY();
    }
    // Consuming every event keeps the holder receiving later events of the same gesture.
    return true;
  }

}
