/*
 * Tracks one Universal Image Loader display request for a tray thumbnail and keeps the holder's
 * image view tag in step with it. The tag is -1 while a load runs or after it fails, and the
 * image's index once a bitmap has loaded. When a load fails, the listener starts the same display
 * call again with a new listener whose retry count is one higher. Holder, image, target, options
 * and size pass unchanged along that chain.
 */
package com.elsadex.libs.spa.adapters;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import com.elsadex.libs.spa.FFImage;
import com.elsadex.libs.spa.models.ViewHolder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

class CustomImageLoadingListener implements ImageLoadingListener {
    private static final String TAG = "fujifilm.ImageTray";
    private final DisplayImageOptions mDisplayOptions;
    private final ViewHolder mHolder;
    private final FFImage mImage;
    private final ImageAware mImageAware;
    private final ImageSize mImageSize;
    /**
     * Number of attempts already made before this listener's request: 0 for the first load.
     * Retries stop once it reaches 2.
     */
    private final int mRetryCount;

    public CustomImageLoadingListener(ViewHolder holder, FFImage image, ImageAware imageAware,
                                      DisplayImageOptions displayOptions, ImageSize imageSize) {
        this(0, holder, image, imageAware, displayOptions, imageSize);
    }

    /**
     * Used only for retries, so each retry listener gets the same holder, image, target, options
     * and size, with a count one higher.
     */
    private CustomImageLoadingListener(int retryCount, ViewHolder holder, FFImage image, ImageAware imageAware,
                                       DisplayImageOptions displayOptions, ImageSize imageSize) {
        mRetryCount = retryCount;
        mHolder = holder;
        mImage = image;
        mImageAware = imageAware;
        mDisplayOptions = displayOptions;
        mImageSize = imageSize;
    }

    public void onLoadingStarted(String imageUri, View view) {
        // -1 marks the view as not yet showing this image's thumbnail while the request runs.
        mHolder.image.setTag(-1);
    }

    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        // Retry loading the thumbnail up to two times
        if (2 > mRetryCount) {
            String thumbnail = mImage.getThumbnailUrl();
            if (thumbnail != null) {
                String imagePath = thumbnail.startsWith("http") ? thumbnail : String.format("file://%s", thumbnail);
                // Counts run 0, 1, 2: the first failure starts retry 1, its failure starts retry
                // 2, and a failure at 2 stops the chain, so there are at most three attempts.
                CustomImageLoadingListener retryListener = new CustomImageLoadingListener(this.mRetryCount + 1, this.mHolder, this.mImage, this.mImageAware, this.mDisplayOptions, this.mImageSize);
                CustomImageLoadingProgressListener progressListener = new CustomImageLoadingProgressListener();
                ImageLoader.getInstance().displayImage(imagePath, this.mImageAware, this.mDisplayOptions, this.mImageSize, retryListener, progressListener);
            } else {
                Log.d(TAG, String.format("onLoadingFailed: failed to load thumbnail: %s", failReason.getCause()));
            }
        }
        // Runs even after a retry is queued, so the tag stays -1 until some attempt completes.
        this.mHolder.image.setTag(-1);
    }

    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        // A successful load replaces the -1 marker with the image's index.
        this.mHolder.image.setTag(this.mImage.getIndex());
    }

    /**
     * A cancelled load leaves the tag as onLoadingStarted set it, which is -1.
     */
    public void onLoadingCancelled(String imageUri, View view) {
    }
}
