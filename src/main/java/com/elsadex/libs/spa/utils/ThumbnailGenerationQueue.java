package com.elsadex.libs.spa.utils;

import android.content.Context;
import android.util.Log;

import com.elsadex.libs.spa.FFImage;
import com.elsadex.libs.spa.listeners.SPAThumbnailTaskListener;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The queue responsible for offloading thumbnail generation to a background queue.
 */
public class ThumbnailGenerationQueue {
    private static final String TAG = "fujifilm.ThumbnailGen";

    private PausableThreadPoolExecutor mExecutor;
    private boolean mSendBroadcastForThumbnail;
    private SPAThumbnailTaskListener mListener;

    public ThumbnailGenerationQueue(int maxWorkerCount, boolean sendBroadcastForThumbnail, SPAThumbnailTaskListener listener) {
        // Core and maximum sizes are equal and the queue is unbounded, so exactly maxWorkerCount
        // threads run. Extra images wait without limit, and the zero keep-alive has no effect.
        // ThreadPoolExecutor rejects a maxWorkerCount below 1.
        mExecutor = new PausableThreadPoolExecutor(maxWorkerCount, maxWorkerCount, 0, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>());
        mSendBroadcastForThumbnail = sendBroadcastForThumbnail;
        mListener = listener;
    }

    public void enqueueImage(Context ctx, FFImage image, boolean isPreservedCart) {
        Log.d(TAG, String.format("Enqueueing image \"%s\" for thumbnail generation", image.getUniqueIdentifier()));

        Runnable runnable;
        // The flag is fixed at construction, so every image in this queue uses the same kind of
        // runnable.
        if (mSendBroadcastForThumbnail) {
            ThumbnailRequestMetadata metadata = new ThumbnailRequestMetadata(isPreservedCart);
            runnable = new RemoteThumbnailRunnable(ctx, image, mListener, metadata);
        } else {
            runnable = new LocalThumbnailRunnable(ctx, image, mListener, isPreservedCart);
        }

        mExecutor.execute(runnable);
    }

    /**
     * Temporarily pauses the work queue. Currently running tasks will finish, but new tasks will
     * wait until the queue is resumed.
     */
    public void pause() {
        Log.d(TAG, "Suspending thumbnail generation");
        mExecutor.pause();
    }

    public void resume() {
        Log.d(TAG, "Resuming thumbnail generation");
        mExecutor.resume();
    }

    /**
     * This is irrevocable; no more tasks can be added, the queue can't be un-paused, etc.
     */
    public void destroy() {
        Log.d(TAG, "Cancelling all thumbnail tasks");
        // Running tasks are interrupted, and queued images that have not started are dropped.
        mExecutor.shutdownNow();
    }
}
