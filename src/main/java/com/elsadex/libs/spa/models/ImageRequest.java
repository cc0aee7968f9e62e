/*
 * Serializable request that bundles an image, an int request type and caller-defined metadata of
 * type T. The types are listed in the nested annotation.
 */
package com.elsadex.libs.spa.models;

import com.elsadex.libs.spa.FFImage;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ImageRequest<T> implements Serializable {

  /**
   * The annotation has source retention only and lists the values 1 to 3 expected in requestType.
   * The constructor does not check the value it receives.
   */
  @Retention(RetentionPolicy.SOURCE)
  public @interface ImageRequestType {
    final int THUMBNAIL = 1;
    final int IMAGE_TRAY_THUMBNAIL = 2;
    final int PREVIEW = 3;
  }
  private FFImage mImage;
  private int mRequestType;
  private T mMetadata;

  public ImageRequest(FFImage image, int requestType, T metadata) {
    mImage = image;
    mRequestType = requestType;
    mMetadata = metadata;
  }

  public FFImage getImage() {
    return mImage;
  }

  public int getRequestType() {
    return mRequestType;
  }

  public T getMetadata() {
    return mMetadata;
  }
}
