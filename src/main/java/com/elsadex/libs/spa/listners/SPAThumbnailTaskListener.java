/*
 * Callback that receives an image together with the path of its created thumbnail.
 */
package com.elsadex.libs.spa.listners;

import com.elsadex.libs.spa.FFImage;

public interface SPAThumbnailTaskListener {
    void onFinishedCreatingThumbnail(FFImage image, String path);
}
