/*
 * Asks another part of the app for a thumbnail over LocalBroadcastManager and blocks the calling
 * thread until a matching response is handled. run registers the receiver, broadcasts
 * ACTION_GET_IMAGE with an ImageRequest, then waits on a semaphore that starts with no permits.
 * The receiver releases it after encoding a returned bitmap, or, when only a path comes back,
 * after LocalThumbnailRunnable has run on an AsyncTask thread. Local broadcasts are delivered on
 * the main thread, so run must be called from another thread or the response can never arrive.
 */
package com.elsadex.libs.spa.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.elsadex.libs.spa.FFImage;
import com.elsadex.libs.spa.listeners.SPAThumbnailTaskListener;
import com.elsadex.libs.spa.models.ImageRequest;

import java.util.concurrent.Semaphore;

class RemoteThumbnailRunnable implements Runnable {

    private static final String TAG = "fujifilm.RemoteThumb";

    private Context mContext;
    private FFImage mImage;
    private SPAThumbnailTaskListener mListener;
    private ThumbnailRequestMetadata mMetadata;
    /**
     * Starts with zero permits, so acquire in run waits until the receiver, or the task it starts,
     * calls release once.
     */
    private Semaphore mSemaphore;

    RemoteThumbnailRunnable(Context context, FFImage image, SPAThumbnailTaskListener listener, ThumbnailRequestMetadata metadata) {
        mContext = context;
        mImage = image;
        mListener = listener;
        mMetadata = metadata;
        mSemaphore = new Semaphore(0);

    }

    /**
     * Every instance registers for the same response action, so each receiver ignores responses
     * that are not thumbnail requests for its own image.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent == null || intent.getAction() == null) {
                return;
            }

            if (!intent.getAction().equals("ACTION_GET_IMAGE_RESPONSE")) {
                return;
            }

            ImageRequest request = (ImageRequest) intent.getSerializableExtra("EXTRA_IMAGE_REQUEST");

            if (request == null || request.getRequestType() != ImageRequest.ImageRequestType.THUMBNAIL) {
                return;
            }

            FFImage image = request.getImage();

            // Don't operate on a different thumbnail
            if (!image.getUniqueIdentifier().equals(mImage.getUniqueIdentifier())) {
                return;
            }

            // The image is returned as a Bitmap and encoded to Base64 here
            if (intent.hasExtra("EXTRA_GENERATED_IMAGE")) {
                Bitmap bitmap = intent.getParcelableExtra("EXTRA_GENERATED_IMAGE");

                String base64;

                if (bitmap != null) {
                    base64 = SPAHelper.EncodeToBase64(bitmap, 60);
                } else {
                    base64 = "data:image/jpeg;base64,";
                }

                // In this branch the preserved-cart flag comes from the metadata carried back in
                // the response. The path branch below uses this instance's own mMetadata instead.
                ThumbnailRequestMetadata metadata = (ThumbnailRequestMetadata) request.getMetadata();

                mListener.onFinishedCreatingThumbnail(mImage, base64, metadata.isPreservedCart());

                // Unregistering before release means a repeated response for this image cannot
                // call the listener a second time.
                LocalBroadcastManager.getInstance(context).unregisterReceiver(mBroadcastReceiver);

                mSemaphore.release();
                return;
            }

            // Otherwise a path to the image is returned instead
            String imagePath = intent.getStringExtra("EXTRA_GENERATED_IMAGE_STRING");
            // A missing path becomes "" so that LocalThumbnailRunnable's startsWith check does not
            // throw. An empty path then goes down its local branch.
            image.setThumbnailUrl(imagePath == null ? "" : imagePath);

            // Uses the image from the response, which now holds the returned path, rather than
            // mImage.
            final LocalThumbnailRunnable localThumbnailRunnable = new LocalThumbnailRunnable(mContext, image, mListener, mMetadata.isPreservedCart());

            LocalBroadcastManager.getInstance(context).unregisterReceiver(mBroadcastReceiver);

            // The decode and encode run on AsyncTask's shared executor instead of the main thread
            // that delivers onReceive. The semaphore is released only afterwards, so run returns
            // after the listener has been called.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    localThumbnailRunnable.run();
                    mSemaphore.release();
                }
            });

        }
    };

    @Override
    public void run() {

        Log.d(TAG, String.format("Requesting thumbnail from external source for image \"%s\"", mImage.getUniqueIdentifier()));

        // Register to receive the response
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_GET_IMAGE_RESPONSE");
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mBroadcastReceiver, filter);


        // Construct the request and send it out
        ImageRequest<ThumbnailRequestMetadata> request = new ImageRequest<>(mImage, ImageRequest.ImageRequestType.THUMBNAIL, mMetadata);
        Intent intent = new Intent("ACTION_GET_IMAGE");
        intent.putExtra("EXTRA_IMAGE_REQUEST", request);

        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

        // Wait for a response from the mBroadcastReceiver
        try {
            // There is no timeout: if no matching response ever comes, this thread waits until it
            // is interrupted.
            mSemaphore.acquire();
        } catch (InterruptedException e) {
            Log.w(TAG, String.format("Dropping listener for thumbnail \"%s\" due to InterruptedException", mImage.getUniqueIdentifier()), e);
            // Removing the receiver on interrupt stops a late response from reaching the listener
            // after run has given up.
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mBroadcastReceiver);

        }
    }
}
