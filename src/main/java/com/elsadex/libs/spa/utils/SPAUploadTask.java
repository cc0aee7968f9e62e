/*
 * Uploads one image in the background and records the outcome on the image itself: its status,
 * HTTP status code and resource URL. doInBackground picks one path. Disabled images become
 * SKIPPED, and images already FINISHED are left as they are. Invalid images fail, and remote URLs
 * without an authorization header finish with their own URL. Remote URLs with a header are
 * registered through the "/urls" endpoint, and local files are posted as a multipart file part.
 * The uploader callbacks set the status, onPostExecute reads it back to pick a listener method,
 * and errors are also added to the shared log queue.
 */
package com.elsadex.libs.spa.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.elsadex.libs.spa.FFImage;
import com.elsadex.libs.spa.SPALogQueue;
import com.elsadex.libs.spa.handlers.FujifilmFileUploadHandler;
import com.elsadex.libs.spa.listeners.SPAUploadTaskListener;
import com.elsadex.libs.spa.models.FFImageType;
import com.elsadex.libs.spa.models.FFImageUploadStatus;
import com.elsadex.libs.spa.models.spaApi.SPALogRequest;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SPAUploadTask extends AsyncTask<Void,Void,Void> {
    private static final String TAG = "fujifilm.spa.sdk";

    private final String mRequestUrl;
    private final SPAUploadTaskListener mListener;
    private final FFImage mImage;
    private final Context mContext;
    private final String mApikey;
    private final SPALogQueue logQueue;

    public SPAUploadTask(String apikey, String requestUrl, FFImage image, SPAUploadTaskListener listener, Context context, SPALogQueue logQueue) {
        mListener = listener;
        mImage = image;
        mApikey = apikey;
        mRequestUrl = requestUrl;
        mContext = context;
        this.logQueue = logQueue;
        // Only NOT_STARTED is promoted, so a FINISHED status from an earlier task survives and
        // lets doInBackground skip the re-upload.
        if(image.imageUploadStatus == FFImageUploadStatus.NOT_STARTED) {
            image.imageUploadStatus = FFImageUploadStatus.IN_PROGRESS;
        }
    }

    /**
     * Sends the image's remote URL and its authorization header to mRequestUrl + "/urls" instead
     * of uploading bytes; the returned ResourceLocation becomes the image's SPA URL.
     */
    private void getSpaUrlForImageWithAuthHeader() {
        URL imageResourceUrl = mImage.url;
        String authHeader = mImage.getAuthorizationHeader();

        try {
            FujifilmFileUrlUpload urlUploader = new FujifilmFileUrlUpload(mRequestUrl + "/urls", this.logQueue);
            urlUploader.addHeader("Authorization", "APIKey=" + mApikey);
            urlUploader.sendUrlData(imageResourceUrl.toString(), authHeader);

            urlUploader.finish(new FujifilmFileUploadHandler() {
                @Override
                public void onSuccess(String response, int statusCode) {
                    try {
                        mImage.imageUploadStatusCode = statusCode;

                        // This endpoint answers with a JSON array and only its first element is
                        // read; an empty array or a missing ResourceLocation throws JSONException
                        // and ends as FAILED below.
                        JSONArray array = new JSONArray(response);
                        JSONObject element = array.getJSONObject(0);
                        String imageUrl = element.get("ResourceLocation").toString();


                        // Adding image width/height to FFImage if it exists in API response success.
                        try {
                            // A missing key or a non-numeric value throws here and is caught by
                            // the inner handler, so absent dimensions only log a warning and never
                            // fail the upload.
                            Object imageWidthObj = element.get("ImageWidth");
                            Object imageHeightObj = element.get("ImageHeight");
                            if (imageWidthObj != null && imageHeightObj != null) {
                                long imageWidth = Long.parseLong(imageWidthObj.toString());
                                long imageHeight = Long.parseLong(imageHeightObj.toString());


                                // Both values must be positive to be stored; for example width 0
                                // with height 600 leaves the image's existing dimensions
                                // unchanged.
                                if (imageWidth > 0 && imageHeight > 0){
                                    mImage.setImageWidth(imageWidth);
                                    mImage.setImageHeight(imageHeight);
                                }
                            }
                        } catch (Exception ex) {
                            Log.w(TAG, "Failed to parse image width/height from FileUrlUpload response: " + ex.getMessage());
                        }

                        // The URL is stored before the status becomes FINISHED, so a FINISHED
                        // image always carries its resource location.
                        mImage.setmSPAUrl(imageUrl);

                        mImage.imageUploadStatus = FFImageUploadStatus.FINISHED;

                    } catch (JSONException e) {
                        e.printStackTrace();
                        mImage.imageUploadStatus = FFImageUploadStatus.FAILED;
                        logQueue.addLog(new SPALogRequest("Error", Arrays.toString(e.getStackTrace()), e.getMessage(),0, "SPAUploadTask"));
                    }
                }

                @Override
                public void onFailure(String errorResponse, int statusCode) {
                    Log.e(TAG, statusCode + " " + errorResponse);
                    mImage.imageUploadStatusCode = statusCode;
                    mImage.imageUploadStatus = FFImageUploadStatus.FAILED;
                }
            });
        } catch (SocketTimeoutException | SocketException | SSLException | UnknownHostException iex) {
            Log.e(TAG, "Failed upload with timeout exception", iex);
            mImage.imageUploadStatus = FFImageUploadStatus.FAILED;
            // Connection problems are reported as a request timeout
            mImage.imageUploadStatusCode = 408;
            logQueue.addLog(new SPALogRequest("Error", Arrays.toString(iex.getStackTrace()), iex.getMessage(),0, "SPAUploadTask"));

        } catch (IOException | JSONException | KeyManagementException | NoSuchAlgorithmException iex) {
            Log.e(TAG, "Failed upload with an exception", iex);
            mImage.imageUploadStatus = FFImageUploadStatus.FAILED;
            logQueue.addLog(new SPALogRequest("Error", Arrays.toString(iex.getStackTrace()), iex.getMessage(),0, "SPAUploadTask"));
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {

        // Disabled images are skipped
        if (mImage.isEnabled) {
            // If for some reason the image is already uploaded just skip an upload
            if (mImage.imageUploadStatus == FFImageUploadStatus.FINISHED) {
                return null;
            }

            // if the image "data" is not valid
            if (!mImage.getIsValid()) {
                mImage.imageUploadStatus = FFImageUploadStatus.FAILED;
                return null;
            }

            // Remote URL images
            if (mImage.getImageType() == FFImageType.URL) {
                if (mImage.getAuthorizationHeader() == null) {
                    // just mark it as finished, nothing to upload
                    mImage.imageUploadStatus = FFImageUploadStatus.FINISHED;
                    mImage.setmSPAUrl(mImage.url.toString());
                    return null;
                } else {
                    // The outcome is set only inside this method's callbacks or catch blocks; this
                    // branch itself sets no status.
                    getSpaUrlForImageWithAuthHeader();
                    return null;
                }
            }

            // Set again here so an image that arrived FAILED from an earlier attempt is shown as
            // in progress during the retry.
            mImage.imageUploadStatus = FFImageUploadStatus.IN_PROGRESS;

            try {
                FujifilmFileUpload uploader = null;
                try {
                    uploader = new FujifilmFileUpload(mRequestUrl, this.logQueue);
                    uploader.addHeader("Authorization", "ApiKey=" + mApikey);
                } catch (IOException | KeyManagementException | NoSuchAlgorithmException e) {
                    // If the uploader can't be set up, mark the image as failed
                    mImage.imageUploadStatus = FFImageUploadStatus.FAILED;
                    logQueue.addLog(new SPALogRequest("Error", Arrays.toString(e.getStackTrace()), e.getMessage(),0, "SPAUploadTask"));
                    e.printStackTrace();
                    return null;
                }

                File file = new File(mImage.path);
                // A non-zero orientation makes the upload use the file returned by SPAHelper with
                // its EXIF orientation reset, in place of the original path.
                if (mImage.getOrientation() != 0) {
                    file = SPAHelper.FileByResettingExifOrientation(file, mContext);
                }
                // The multipart field name "file" is what the server receives the image bytes
                // under.
                uploader.addFilePart("file", file);

                uploader.finish(new FujifilmFileUploadHandler() {
                    @Override
                    public void onSuccess(String response, int statusCode) {

                        try {
                            mImage.imageUploadStatusCode = statusCode;

                            // The direct upload endpoint replies with a single JSON object, unlike
                            // the array returned by the "/urls" path.
                            JSONObject responseJson = new JSONObject(response);
                            // A success response without ResourceLocation counts as a failure.
                            if (responseJson.has("ResourceLocation")) {
                                mImage.imageUploadStatus = FFImageUploadStatus.FINISHED;
                                String resourceLoc = responseJson.getString("ResourceLocation");
                                mImage.setmSPAUrl(resourceLoc);
                            } else {
                                mImage.imageUploadStatus = FFImageUploadStatus.FAILED;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                            mImage.imageUploadStatus = FFImageUploadStatus.FAILED;
                            logQueue.addLog(new SPALogRequest("Error", Arrays.toString(e.getStackTrace()), e.getMessage(),0, "SPAUploadTask"));
                        }
                    }

                    @Override
                    public void onFailure(String errorResponse, int statusCode) {
                        Log.e(TAG, String.format("Upload failed with statusCode: %s and errorResponse: %s", statusCode, errorResponse));
                        mImage.imageUploadStatusCode = statusCode;
                        mImage.imageUploadStatus = FFImageUploadStatus.FAILED;
                    }
                });

            } catch (SocketTimeoutException | SocketException | SSLException | UnknownHostException iex) {
                Log.e(TAG, "Failed upload with timeout exception", iex);
                mImage.imageUploadStatus = FFImageUploadStatus.FAILED;
                // Connection problems are reported as a request timeout
                mImage.imageUploadStatusCode = 408;
                logQueue.addLog(new SPALogRequest("Error", Arrays.toString(iex.getStackTrace()), iex.getMessage(),0, "SPAUploadTask"));

            } catch (IOException iex) {
                Log.e(TAG, "Failed upload with an unknown exception", iex);
                mImage.imageUploadStatus = FFImageUploadStatus.FAILED;
                logQueue.addLog(new SPALogRequest("Error", Arrays.toString(iex.getStackTrace()), iex.getMessage(),0, "SPAUploadTask"));

            }
        } else {
            mImage.imageUploadStatus = FFImageUploadStatus.SKIPPED;
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {

        // A cancelled task reports nothing. SKIPPED counts as success for the listener, and a
        // status still IN_PROGRESS or NOT_STARTED triggers neither listener method.
        if (!this.isCancelled()) {
            if (mImage.imageUploadStatus == FFImageUploadStatus.FINISHED || mImage.imageUploadStatus == FFImageUploadStatus.SKIPPED) {
                mListener.onSuccessUploadingImage(mImage);
            } else if (mImage.imageUploadStatus == FFImageUploadStatus.FAILED) {
                mListener.onErrorUploadingImage(mImage);
            }
        }
    }
}
