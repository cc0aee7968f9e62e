/*
 * Callback reporting for each image whether its upload succeeded or failed.
 */
package com.elsadex.libs.spa.listners;

import com.elsadex.libs.spa.FFImage;

public interface SPAUploadTaskListener {
    void onSuccessUploadingImage(FFImage image);

    void onErrorUploadingImage(FFImage image);
}
