/*
 * Produces a thumbnail string for one image and passes it to the listener in a single call on
 * whatever thread runs it. A thumbnail URL starting with "http" is passed through unchanged. Any
 * other path becomes a Base64 string, built from a stored bitmap or, failing that, one decoded
 * from the path. RemoteThumbnailRunnable reuses this class once an external source has returned a
 * path.
 */
package com.elsadex.libs.spa.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.elsadex.libs.spa.FFImage;
import com.elsadex.libs.spa.listeners.SPAThumbnailTaskListener;

class LocalThumbnailRunnable implements Runnable {

    private static final String TAG = "fujifilm.LocalThumbnail";
    /**
     * Width and height in pixels requested from the sampled decode.
     */
    private static final int THUMBNAIL_SIZE = 128;

    private Context mContext;
    private FFImage mImage;
    private SPAThumbnailTaskListener mListener;
    private boolean mIsPreservedCart;

    LocalThumbnailRunnable(Context context, FFImage image, SPAThumbnailTaskListener listener, boolean isPreservedCart) {
        mContext = context;
        mImage = image;
        mListener = listener;
        mIsPreservedCart = isPreservedCart;
    }

    @Override
    public void run() {

        Log.d(TAG, String.format("Generating thumbnail for image \"%s\"", mImage.getUniqueIdentifier()));

        // The URL must not be null, or startsWith throws. RemoteThumbnailRunnable substitutes ""
        // for null before handing an image here, and "" takes the local branch.
        String imagePath = mImage.getThumbnailUrl();

        // Generate a Base64 string from the provided image
        // Or provide a previously generated one
        if (!imagePath.startsWith("http")) {
            Bitmap bitmap = SPAHelper.GetThumbnailBitmap(mImage.id, mContext);

            if (bitmap == null) {
                bitmap = SPAHelper.DecodeSampledBitmapFromPath(imagePath, THUMBNAIL_SIZE, THUMBNAIL_SIZE);
            }

            String base64;

            if (bitmap != null) {
                base64 = SPAHelper.EncodeToBase64(bitmap);
            } else {
                // When neither the stored bitmap nor the decode yields one, the listener is still
                // called, with a data URI prefix that carries no image data.
                base64 = "data:image/jpeg;base64,";
            }

            mListener.onFinishedCreatingThumbnail(mImage, base64, mIsPreservedCart);
        } else {
            mListener.onFinishedCreatingThumbnail(mImage, imagePath, mIsPreservedCart);
        }
    }
}
