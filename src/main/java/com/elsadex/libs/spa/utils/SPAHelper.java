/*
 * Static helpers for network and location checks, EXIF orientation handling, mime type and image
 * detection, size formatting, thumbnail and sampled bitmap decoding, Base64 data URIs and writing
 * an upright JPEG copy. The decoding and EXIF helpers report failure as null or 0 rather than
 * throwing. FileByResettingExifOrientation is the only one that throws IOException.
 */
package com.elsadex.libs.spa.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.Locale;

public class SPAHelper {

    /**
     * Never instantiated; every member is static.
     */
    private SPAHelper() {
    }

    public static boolean IsConnectedToInternet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both count as offline. A network
        // that is present but still connecting also gives false.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * EXIF orientation 3, 6 and 8 give 180, 90 and 270 degrees; anything else gives 0.
     */
    public static int ConvertExifOrientationToDegrees(int exifOrientation) {
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * The mime type for the extension of the uri's last path segment, or null when it is unknown.
     */
    public static String GetMimeTypeFromUri(Uri uri) {
        String segment = uri.getLastPathSegment();
        int dot = segment == null ? -1 : segment.lastIndexOf('.');
        if (dot < 0) {
            return null;
        }
        // Example: a last segment of IMG_1.JPG gives jpg, which is looked up as image/jpeg. A
        // numeric content id has no dot and gives null. Locale.US keeps the lower-casing
        // independent of the device language.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(segment.substring(dot + 1).toLowerCase(Locale.US));
    }

    /**
     * 0 when the file can't be read or has no orientation.
     */
    public static int GetExifOrientationInDegrees(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            // A file without the tag falls back to ORIENTATION_NORMAL, which maps to 0 degrees.
            return ConvertExifOrientationToDegrees(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Judged by the file name's extension.
     */
    public static boolean IsImageFile(String path) {
        // Only the extension counts and the file is never opened. An unknown extension gives null
        // and so false.
        String mimeType = URLConnection.guessContentTypeFromName(path);
        return mimeType != null && mimeType.startsWith("image");
    }

    /**
     * For example 1536 gives "1.5 KB".
     */
    public static String FormatToReadableFileSize(long size) {
        if (size <= 0) {
            return "0 B";
        }
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        // group is the whole power of 1024 below the size, capped at TB. Example: 5,000,000 gives
        // a log base 1024 of about 2.2, so group 2 and 4.8 MB. 1023 stays in group 0 as 1,023 B.
        int group = Math.min(units.length - 1, (int) (Math.log10(size) / Math.log10(1024)));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, group)) + " " + units[group];
    }

    public static int GetScreenDesnsity(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    public static boolean IsLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either the GPS provider or the network provider being on is enough.
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * The MediaStore mini thumbnail of the image with this id, or null when there is none.
     */
    public static Bitmap GetThumbnailBitmap(long imageId, Context context) {
        // Non-positive ids are rejected before any MediaStore query.
        if (imageId <= 0) {
            return null;
        }
        try {
            return MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), imageId,
                    MediaStore.Images.Thumbnails.MINI_KIND, null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Decodes the file scaled down by a power of two to no less than reqWidth x reqHeight; null
     * on failure.
     */
    public static Bitmap DecodeSampledBitmapFromPath(String path, int reqWidth, int reqHeight) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // This bounds-only pass fills outWidth and outHeight without allocating pixels.
            BitmapFactory.decodeFile(path, options);
            int sampleSize = 1;
            // Doubles the sample size while the next halving still covers both requested sides.
            // Example: 4000x3000 with a request of 1000x750 goes 1, 2, 4 and stops there, because
            // 4000/8 is 500, below 1000. The bitmap then decodes at 1000x750.
            while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
                sampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            return BitmapFactory.decodeFile(path, options);
        } catch (Exception e) {
            return null;
        }
    }

    public static String EncodeToBase64(Bitmap bitmap) {
        // Uses quality 100, the highest JPEG setting.
        return EncodeToBase64(bitmap, 100);
    }

    /**
     * One line: "data:image/jpeg;base64," and the JPEG at this quality.
     */
    public static String EncodeToBase64(Bitmap bitmap, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * An upright JPEG copy of the file in the cache directory: the pixels are rotated by the
     * file's EXIF orientation and the copy carries no orientation tag.
     */
    public static File FileByResettingExifOrientation(File file, Context context) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        if (bitmap == null) {
            throw new IOException("Cannot decode " + file.getPath());
        }
        int degrees = GetExifOrientationInDegrees(file.getPath());
        if (degrees != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            // filter true smooths the rotated pixels. createBitmap may hand back the same object,
            // which must then not be recycled.
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            if (rotated != bitmap) {
                bitmap.recycle();
                bitmap = rotated;
            }
        }
        // The copy is a new temp file in the cache directory that the caller owns; the original
        // file is left untouched.
        File upright = File.createTempFile("upright", ".jpg", context.getCacheDir());
        OutputStream out = new FileOutputStream(upright);
        try {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                throw new IOException("Cannot write " + upright.getPath());
            }
        } finally {
            // Closing and recycling run whether or not compress succeeded, so the bitmap's memory
            // is released on both paths.
            out.close();
            bitmap.recycle();
        }
        return upright;
    }
}
