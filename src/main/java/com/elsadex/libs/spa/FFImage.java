package com.elsadex.libs.spa;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import com.elsadex.libs.spa.models.FFImageType;
import com.elsadex.libs.spa.models.FFImageUploadStatus;
import com.elsadex.libs.spa.utils.SPAHelper;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.Serializable;
import java.net.URL;
import java.util.HashSet;

/**
 * FFImage represents the pictures that can be added to spa. Picture can be a URL
 * or a local file.
 */
public class FFImage implements Serializable{

    private static final long serialVersionUID = 1l;
    private static final String TAG = "fujifilm.spa.sdk";

    /**
     * 20 * 1024 * 1024 = 20,971,520 bytes. checkIfValid requires a size strictly below this and
     * strictly above the minimum.
     */
    private static final long SPA_MAX_FILE_SIZE_LIMIT = 20*1024*1024; //20 MB
    private static final long SPA_MIN_FILE_SIZE_LIMIT = 0;
    /**
     * One static options object is shared by every local image, so its out fields must be read
     * right after decodeFile and before another image is built.
     */
    private static final BitmapFactory.Options mBitmapOptions = new BitmapFactory.Options();
    private static final String JPEG_MIME_TYPE = MimeTypeMap.getSingleton().getMimeTypeFromExtension("jpeg");
    private static final String JPG_MIME_TYPE = MimeTypeMap.getSingleton().getMimeTypeFromExtension("jpg");
    private static final String PNG_MIME_TYPE = MimeTypeMap.getSingleton().getMimeTypeFromExtension("png");
    @Expose(serialize = false, deserialize = false)
    public long id;
    @Expose(serialize = false, deserialize = false)
    public String path;
    @Expose(serialize = false, deserialize = false)
    public URL url;
    @Expose(serialize = false, deserialize = false)
    private String mimeType;
    // Used to track upload status of images.
    @Expose(serialize = false, deserialize = false)
    public FFImageUploadStatus imageUploadStatus;
    @Expose(serialize = false, deserialize = false)
    public int imageUploadStatusCode;
    @Expose(serialize = false, deserialize = false)
    int uploadTryCount;
    /**
     * Written out under "userImageSets" but never read back.
     */
    @SerializedName("userImageSets")
    @Expose(deserialize = false)
    public HashSet<String> userImageSet;

    /**
     * Clearing mSPAUrl makes getUrl fall back to getThumbnailUrl until setmSPAUrl supplies a value
     * again.
     */
    public void setAuthorizationHeader(String authorizationHeader) {
        this.authorizationHeader = authorizationHeader;
        this.mSPAUrl = null;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getmSPAUrl() {
        return mSPAUrl;
    }

    public int getIndex() {
        return index;
    }

    public void setmSPAUrl(String mSPAUrl) {
        this.mSPAUrl = mSPAUrl;
    }

    public long getImageWidth() {
        return imageWidth;
    }

    public long getImageHeight() {
        return imageHeight;
    }

    public String getAuthorizationHeader() {
        return authorizationHeader;
    }

    public String getUniqueIdentifier() {
        return uniqueIdentifier;
    }

    /**
     * Set custom unique identifier for the image.
     * @param uniqueID
     */
    public void setUniqueIdentifier(String uniqueID) {

        // Single quotes are stored as %QUOT%, e.g. "a'b.jpg" becomes "a%QUOT%b.jpg";
        // FFImage(String) turns %QUOT% back into a quote when storing path.
        this.uniqueIdentifier = uniqueID.replace("'", "%QUOT%");

        // Constructors that use this to set a default identifier reset the flag to false straight
        // after the call.
        this.isCustomIdentifier = true;
    }

    void setIsCustomIdentifier(Boolean isCustomIdentifier) {
        this.isCustomIdentifier = isCustomIdentifier;
    }

    public Boolean getIsCustomIdentifier() {
        return isCustomIdentifier;
    }

    /**
     * Whether the image is enabled for display in user application.
     */
    @SerializedName("active")
    @Expose(deserialize = false)
    public Boolean isEnabled = true;

    @SerializedName("url")
    @Expose(deserialize = false)
    private String mSPAUrl;

    @SerializedName("imageId")
    @Expose(deserialize = false)
    int index;

    @SerializedName("imageSource")
    @Expose(deserialize = false)
    private String imageSource;

    @Expose(deserialize = false)
    long imageWidth;
    @Expose(deserialize = false)
    long imageHeight;
    @Expose(deserialize = false)
    private int orientation;
    @Expose(deserialize = false)
    private String thumbnail;
    @Expose(serialize = true, deserialize = false)
    private Boolean isInCloud = false;
    @Expose(serialize = true, deserialize = false)
    private String uniqueIdentifier;

    @Expose(deserialize = false)
    private Boolean isCustomIdentifier;
    @Expose(deserialize = false)
    private FFImageType imageType;
    @Expose(deserialize = false)
    public Integer orderBy;
    @Expose(serialize = false, deserialize = false)
    private Boolean isValid;
    @Expose(serialize = false, deserialize = false)
    private String authorizationHeader;

    /**
     * This constructor leaves imageType, uploadStatus and the identifier null.
     */
    public FFImage(){
        this.userImageSet = new HashSet<String>();
    }

    public void setUrl(URL url) {
        this.url = url;
    }

    public void setOrientation(int orientation) {
        // The field holds degrees, not the raw EXIF orientation code.
        this.orientation = SPAHelper.ConvertExifOrientationToDegrees(orientation);
    }

    /**
     * Class constructor from a URL.
     * @param url - an absolute URL for a spa image
     */
    public FFImage(URL url) {

        this.url = url;
        this.isCustomIdentifier = false;
        this.imageType = FFImageType.URL;
        this.imageUploadStatus = FFImageUploadStatus.NOT_STARTED;

        if (url!=null)
        {
            setUniqueIdentifier(url.toString());
            this.isCustomIdentifier = false;
            this.mimeType = SPAHelper.GetMimeTypeFromUri(Uri.parse(url.toString()));
            this.mSPAUrl = url.toString();
        }

        // The thumbnail starts as the URL string, or null when no URL was given.
        this.thumbnail = this.mSPAUrl;
        this.orientation = 0;
        this.uploadTryCount = 0;
        this.userImageSet = new HashSet<String>();
    }

    /**
     * Class constructor for a local spa image path
     * @param imageId 'Key' - Reference ID/ index used when editing images inside a spa. It is maintained so that
     *                   the order of adding/editing images inside a spa is recognizable.
     * @param path - Absolute file path of image relative to the root directory
     */
    public FFImage(int imageId, String path) {
        // this(path) already reads the bounds and EXIF, so only the id is added; repeating
        // setUniqueIdentifier with the same path gives the same identifier.
        this(path);
        this.id = imageId;
        setUniqueIdentifier(path);
        this.isCustomIdentifier = false;
        this.userImageSet = new HashSet<String>();
    }

    /**
     * Class constructor for a local spa image path
     * @param path - Absolute file path of image relative to the root directory
     */
    public FFImage(String path) {
        // The identifier keeps the argument as given; path, decodeFile and the EXIF read use the
        // decoded form.
        this.path = path.replace("%QUOT%", "'");
        setUniqueIdentifier(path);
        this.isCustomIdentifier = false;
        this.imageType = FFImageType.LOCAL;
        this.imageUploadStatus = FFImageUploadStatus.NOT_STARTED;
        // Bounds-only decoding reads the header without allocating pixels. On a decode failure the
        // out dimensions are -1 and the mime type is null, which checkIfValid then rejects.
        mBitmapOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(this.path, mBitmapOptions);
        this.imageHeight = mBitmapOptions.outHeight;
        this.imageWidth = mBitmapOptions.outWidth;
        this.mimeType = mBitmapOptions.outMimeType;
        this.mSPAUrl = "";
        this.thumbnail = "";
        this.imageSource = "";
        this.uploadTryCount = 0;
        this.orientation = SPAHelper.GetExifOrientationInDegrees(this.path);
        Log.d(TAG, String.format("Image dimensions: %d x %d ", imageWidth, imageHeight));
        this.userImageSet = new HashSet<String>();

    }

    @Override
    public boolean equals(Object object) {
        if (super.equals(object)) return true;
        boolean isEqual = false;
        if (object != null && object instanceof FFImage) {
            // Images of different types are never equal.
            if(this.imageType != ((FFImage)object).imageType) return isEqual;

            // When this image has an identifier but the other does not, the result is false. When
            // this image has none, path or URL is compared even if the other has one.
            if(this.uniqueIdentifier != null && this.uniqueIdentifier.length() > 0) {
                // Only images that both carry an identifier are compared by it
                if (((FFImage)object).uniqueIdentifier != null && ((FFImage)object).uniqueIdentifier.length() > 0) {
                    return this.uniqueIdentifier.equals(((FFImage)object).uniqueIdentifier);
                }
            } else {

                if (this.imageType == FFImageType.LOCAL) {
                    isEqual = TextUtils.equals(this.path, ((FFImage) object).path);
                } else {
                    isEqual = String.valueOf(this.url).equals(String.valueOf(((FFImage) object).url));
                }
            }
        }
        return isEqual;
    }

    @Override
    public int hashCode() {
        // Matches equals: the identifier decides first, then the path or URL.
        if(this.uniqueIdentifier != null && this.uniqueIdentifier.length() > 0)
            return this.uniqueIdentifier.hashCode();

        if (this.imageType == FFImageType.LOCAL)
            return this.path.hashCode();
        else return this.url != null ? this.url.hashCode() : 0;
    }

    /**
     * Checks if the file is valid (local image) or a valid URL and has a valid mime type (url)
     * @return true if the image is valid false otherwise
     */
    public Boolean getIsValid()
    {
        // Validity is computed once and cached; later changes to path, URL or header do not
        // recompute it.
        if (this.isValid == null) {
            this.isValid = this.checkIfValid();
        }
        Log.d(TAG, "FFImage is Valid: " + this.isValid.toString());
        return this.isValid;
    }

    /**
     * Checks if the image is valid for upload. Ensures the file exists, is a (png, jpeg, jpg)
     * for local images and they have a valid mime type and are not exeding max size.
     * @return true if the image is valid false otherwise.
     */
    private Boolean checkIfValid()
    {

        boolean isValidImage = false;

        if (this.imageType == FFImageType.URL) {
            // A URL whose mime type could not be resolved from its extension is still accepted.
            if ((this.mimeType == null || this.mimeType.equals(JPEG_MIME_TYPE) || this.mimeType.equals(JPG_MIME_TYPE) ||
                    this.mimeType.equals(PNG_MIME_TYPE)) && URLUtil.isValidUrl(String.valueOf(this.url))) {
                isValidImage = true;
            }
            else {
                // Special handling for secure links
                if (this.authorizationHeader != null && this.url != null){
                    isValidImage = true;
                }
            }
        } else {
            File imageFile = new File(this.path);

            // A local image must exist, pass IsImageFile, decode as JPEG or PNG, and be larger
            // than 0 bytes and below 20 MiB.
            if (this.mimeType != null && imageFile.exists() && SPAHelper.IsImageFile(this.path)
                    && (this.mimeType.equals(JPEG_MIME_TYPE) || this.mimeType.equals(JPG_MIME_TYPE)
                    || this.mimeType.equals(PNG_MIME_TYPE)) && imageFile.length() > SPA_MIN_FILE_SIZE_LIMIT
                    && imageFile.length() < SPA_MAX_FILE_SIZE_LIMIT) {
                isValidImage = true;
                Log.d(TAG, "Size: " + SPAHelper.FormatToReadableFileSize(imageFile.length()));
            }
        }
        return isValidImage;
    }

    public FFImageType getImageType() {
        return this.imageType;
    }

    public int getOrientation() {
        return this.orientation;
    }
    public void setImageWidth(long imageWidth) {
        this.imageWidth = imageWidth;
    }
    public void setImageHeight(long imageHeight) { this.imageHeight = imageHeight; }

    public String getImageSource() {
        return imageSource;
    }

    public void setImageSource(String imageSource) {
        this.imageSource = imageSource;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        // Null is stored as an empty string.
        if (thumbnailUrl != null) {
            this.thumbnail = thumbnailUrl;
        }
        else this.thumbnail ="";
    }

    public String getUrl() {

        // With a header, the explicit SPA URL wins, then the thumbnail; without one, the original
        // URL is used, and a local image gives its path.
        if (this.authorizationHeader != null) {
            if (this.mSPAUrl != null) {
                return this.mSPAUrl;
            }

            return getThumbnailUrl();
        }
        else {
            return url != null ? url.toString() : getThumbnailUrl();
        }
    }

    public String getThumbnailUrl() {

        // Local images always return their path, even when a thumbnail was set.
        if(imageType == FFImageType.LOCAL) {
            return path;
        }
        else if (this.authorizationHeader != null || (thumbnail != null && !thumbnail.isEmpty())) {
            return this.thumbnail;
        } else if(url != null){
            return url.toString();
        } else return null;

    }

    public void addUserImageSet(String userImageSet)
    {
        this.userImageSet.add(userImageSet);
    }

     public void removeUserImageSet(String userImageSet)
    {
        this.userImageSet.remove(userImageSet);
    }

    public HashSet<String> getUserImageSet()
    {
        // Returns the live set, so changes by the caller affect this image.
        return this.userImageSet;
    }


}
