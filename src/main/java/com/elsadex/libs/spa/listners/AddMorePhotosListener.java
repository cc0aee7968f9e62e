package com.elsadex.libs.spa.listners;

/**
 * Passes callback to inform client that we have more photos to import
 */

public interface AddMorePhotosListener {
    /**
     * Takes no arguments; the receiver decides how more photos get imported.
     */
    void onAddMorePhotosTapped();
}
