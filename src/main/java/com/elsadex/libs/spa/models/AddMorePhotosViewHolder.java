/*
 * List row that serves as the add-more-photos button. It shows a centered add icon tinted with the
 * given color and forwards a tap anywhere on the row to the listener.
 */
package com.elsadex.libs.spa.models;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.elsadex.libs.spa.R;
import com.elsadex.libs.spa.listeners.AddMorePhotosListener;

public class AddMorePhotosViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
  private final AddMorePhotosListener mAddMorePhotosListener;

  public AddMorePhotosViewHolder(final View itemView, AddMorePhotosListener addMorePhotosListener,
      int imageColorFilter) {
    super(itemView);
    ImageView addPhoto = (ImageView) itemView.findViewById(R.id.add_photo_item);
    addPhoto.setScaleType(ImageView.ScaleType.CENTER);
    mAddMorePhotosListener = addMorePhotosListener;
    addPhoto.setImageResource(R.drawable.add_more_photos_compose);
    addPhoto.setColorFilter(imageColorFilter);
    // -1 is the same tag value that ViewHolder.onTouch checks before it refuses to start a drag.
    addPhoto.setTag(-1);
    itemView.setOnClickListener(this);
  }

  @Override
  public void onClick(final View view) {
    mAddMorePhotosListener.onAddMorePhotosTapped();
  }
}
