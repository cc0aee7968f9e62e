/*
 * Callbacks for an image upload ending in success or error.
 */
package com.elsadex.libs.spa.listeners;

import com.elsadex.libs.spa.FFImage;

public interface SPAUploadTaskListener {
  void onSuccessUploadingImage(FFImage ffImage);
  void onErrorUploadingImage(FFImage ffImage);
}
