/*
 * Builds a thumbnail for an FFImage on a background thread and passes it, with the image and its
 * preserved-cart flag, to the listener on the UI thread. A thumbnail path starting with "http"
 * (which also matches "https") is returned unchanged. For a local path, the code uses the bitmap
 * SPAHelper returns for the image id, or else a sampled decode of the path at 128x128. The result
 * is Base64-encoded.
 */
package com.elsadex.libs.spa.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.elsadex.libs.spa.FFImage;
import com.elsadex.libs.spa.listeners.SPAThumbnailTaskListener;

public class SPAThumbnailTask extends AsyncTask<Void, Void, String> {
    private SPAThumbnailTaskListener mListener = null;
    private final FFImage mImage;
    private final Context mContext;

    private final boolean mIsPreservedCartImage;

    private static final int THUMBNAIL_SIZE = 128;

    private static final String TAG = "fujifilm.spa.sdk";

    public SPAThumbnailTask(SPAThumbnailTaskListener listener, FFImage image, Context c, boolean isPreservedCartImage) {
        mListener = listener;
        mImage = image;
        mContext = c;
        mIsPreservedCartImage = isPreservedCartImage;
    }

    @Override
    protected String doInBackground(Void... params) {
        Log.d(TAG, String.valueOf(mImage.getImageType()));
        String imagePath = mImage.getThumbnailUrl();

        // If the image is a URL then we don't need to decode it, but pass back the url path.
        if(!imagePath.startsWith("http")) {
            Bitmap bmp = SPAHelper.GetThumbnailBitmap(mImage.id, mContext);
            if(bmp == null)
                bmp = SPAHelper.DecodeSampledBitmapFromPath(imagePath, THUMBNAIL_SIZE, THUMBNAIL_SIZE);

            if(bmp != null)
                return SPAHelper.EncodeToBase64(bmp);
            else
                return "data:image/jpeg;base64,";   // empty
        }
        else
            return imagePath;
    }

    @Override
    protected void onPostExecute(String result) {
        if(mListener != null && !isCancelled())
            mListener.onFinishedCreatingThumbnail(mImage, result, mIsPreservedCartImage);
    }
}
