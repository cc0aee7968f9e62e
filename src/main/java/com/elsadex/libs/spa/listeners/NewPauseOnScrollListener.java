/*
 * Bridges RecyclerView scroll states to a Universal Image Loader ImageLoader, so that image
 * loading is held back only during the kinds of motion chosen at construction. Each state change
 * either pauses or resumes the loader.
 */
package com.elsadex.libs.spa.listeners;

import android.support.v7.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Pauses the image loader while a RecyclerView is dragged (pauseOnScroll) or settles after a
 * fling (pauseOnFling), and resumes it otherwise.
 */
public class NewPauseOnScrollListener extends RecyclerView.OnScrollListener {

    private final ImageLoader mImageLoader;
    private final boolean mPauseOnScroll;
    private final boolean mPauseOnFling;

    public NewPauseOnScrollListener(ImageLoader imageLoader, boolean pauseOnScroll, boolean pauseOnFling) {
        mImageLoader = imageLoader;
        mPauseOnScroll = pauseOnScroll;
        mPauseOnFling = pauseOnFling;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        // The idle state always resumes. Example: with pauseOnScroll true and pauseOnFling false,
        // a finger drag pauses loading and the settle after a fling resumes it.
        boolean pause = (newState == RecyclerView.SCROLL_STATE_DRAGGING && mPauseOnScroll)
                || (newState == RecyclerView.SCROLL_STATE_SETTLING && mPauseOnFling);
        if (pause) {
            mImageLoader.pause();
        } else {
            mImageLoader.resume();
        }
    }
}
