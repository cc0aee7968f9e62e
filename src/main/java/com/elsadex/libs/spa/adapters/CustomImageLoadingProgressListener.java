/*
 * A no-op progress listener passed with each thumbnail display call; it ignores every update.
 */
package com.elsadex.libs.spa.adapters;

import android.view.View;

import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

class CustomImageLoadingProgressListener implements ImageLoadingProgressListener {
    CustomImageLoadingProgressListener() {
    }

    public void onProgressUpdate(String imageUri, View view, int current, int total) {
    }
}
