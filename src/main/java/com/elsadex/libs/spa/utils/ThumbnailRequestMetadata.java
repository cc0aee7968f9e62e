/*
 * Serializable holder for the preserved-cart flag that ThumbnailGenerationQueue hands to remote
 * thumbnail runnables.
 */
package com.elsadex.libs.spa.utils;

import java.io.Serializable;

class ThumbnailRequestMetadata implements Serializable {
    private final boolean mIsPreservedCart;

    ThumbnailRequestMetadata(boolean isPreservedCart) {
        mIsPreservedCart = isPreservedCart;
    }

    public boolean isPreservedCart() {
        return mIsPreservedCart;
    }
}
