/*
 * Reports thumbnail creation ending for an image, with its tag and outcome.
 */
package com.elsadex.libs.spa.listeners;

import com.elsadex.libs.spa.FFImage;

public interface SPAThumbnailTaskListener {
  void onFinishedCreatingThumbnail(FFImage image, String tag, boolean success);
}
