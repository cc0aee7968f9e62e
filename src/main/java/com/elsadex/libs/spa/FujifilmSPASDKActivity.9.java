package com.elsadex.libs.spa;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.webkit.JavascriptInterface;
import com.afollestad.materialdialogs.MaterialDialog;
import com.elsadex.libs.spa.listeners.AddMorePhotosListener;
import com.elsadex.libs.spa.listeners.BraintreeCheckoutListener;
import com.elsadex.libs.spa.listeners.ImageTrayDragListener;
import com.elsadex.libs.spa.listeners.SPAThumbnailTaskListener;
import com.elsadex.libs.spa.listeners.SPAUploadTaskListener;
import com.elsadex.libs.spa.models.FFImageUploadStatus;
import com.elsadex.libs.spa.models.FFUploadPhase;
import com.elsadex.libs.spa.utils.ThumbnailGenerationQueue;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class FujifilmSPASDKActivity extends AppCompatActivity implements SPAUploadTaskListener, SPAThumbnailTaskListener, ImageTrayDragListener, AddMorePhotosListener, BraintreeCheckoutListener, ToolbarManager.ToolbarManagerEventHandler {

    private List<FFImage> images = Collections.synchronizedList(new ArrayList<FFImage>());

    private boolean suppressExitDialogOnBack;

    private LinkedHashMap<String, FFImage> mPrioritizedImages;

    private ThumbnailGenerationQueue mThumbnailQueue;

    private Context mContext;

    // Status-Related Variables
    private FFUploadPhase mUploadsPhase;
    private boolean mShouldCancelUpload;

    private MaterialDialog cancelDialog;
    private boolean mDisableBackButton;
    private boolean mDisableCancelButton;

    private boolean mIsWaitingForPreservedCartImages = false;
    private final Object mCloudPreservedCartLock = new Object();
    private boolean mExitedWithBack = false;
    private boolean mRequestAdditionalDataForUploads;
    private boolean mIsPaused = false;
    private boolean mShouldShowImagePickerOnResume = false;
    private String mImagePickerImageIndices = null;

    // JavaScript bridge for the web page: stored data, cart updates, image selection and upload requests.
    public class WebAppInterface {

        private String toJsStringLiteral(String value) {
            return new Gson().toJson(value);
        }

        @JavascriptInterface
        public void getData(String key) {
            SharedPreferences preferences = PreferenceManager
                    .getDefaultSharedPreferences(FujifilmSPASDKActivity.this.getApplicationContext());
            String eValue = preferences.getString(key, "");

            if (!eValue.equals("")) {
                Security s = new Security(FujifilmSPASDKActivity.this.getApplicationContext());
                String value = s.decrypt(eValue);

                String js = String.format("fromAppGetData(%s,%s)", toJsStringLiteral(key), toJsStringLiteral(value));

                FujifilmSPASDKActivity.this.evaluateJavaScriptOnUIThread(js);
            }
        }

        @JavascriptInterface
        public void clearUserData() {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(
                    FujifilmSPASDKActivity.this.getApplicationContext());
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove("FujifilmSPAShippingInfo");
            editor.remove("FujifilmSPABillingInfo");
            editor.apply();
        }

        @JavascriptInterface
        public void imagesAddedToCart(String uniqueIdentifiers, String addingFrom) {
            if (uniqueIdentifiers == null || uniqueIdentifiers.equals("")) {
                String js = String.format(Locale.US, "fromAppImagesAddedToCart(%s)", toJsStringLiteral(addingFrom));

                FujifilmSPASDKActivity.this.evaluateJavaScriptOnUIThread(js);

                return;
            }

            String[] uniqueIdentifiersSplit = uniqueIdentifiers.split(",");
            LinkedList<FFImage> imagesToUpload = new LinkedList<>();
            boolean someImagesUploaded = false;

            for (String uid : uniqueIdentifiersSplit) {
                String decodedUID;

                try {
                    decodedUID = URLDecoder.decode(uid, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    Log.d("fujifilm.spa.sdk", "Could not decode UID for image: " + uid);

                    decodedUID = uid;
                }

                if (!FujifilmSPASDKActivity.this.mPrioritizedImages.containsKey(decodedUID)) {
                    for (FFImage image : images) {
                        if (image.getUniqueIdentifier().equals(decodedUID)) {
                            if (image.imageUploadStatus == FFImageUploadStatus.NOT_STARTED) {
                                imagesToUpload.add(image);
                            } else {
                                someImagesUploaded = true;
                            }

                            break;
                        }
                    }
                } else {
                    someImagesUploaded = true;
                }
            }

            if (someImagesUploaded && imagesToUpload.size() == 0) {
                String js = String.format("fromAppImagesAddedToCart(%s)", toJsStringLiteral(addingFrom));

                FujifilmSPASDKActivity.this.evaluateJavaScriptOnUIThread(js);

                return;
            }

            /*
                UPLOADABLE IMAGES
             */
            if (FujifilmSPASDKActivity.this.mRequestAdditionalDataForUploads) {
                // Broadcast that we've added images to cart, but they need additional data
                Intent intent = new Intent("ACTION_REQUEST_DATA_FOR_UPLOAD");
                intent.putExtra("EXTRA_REQUEST_DATA_FOR_UPLOAD_IMAGES", imagesToUpload);
                intent.putExtra("INTERNAL_ADDING_FROM", addingFrom);

                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            } else {
                ArrayList<FFImage> uploadArr = new ArrayList<>(imagesToUpload);

                FujifilmSPASDKActivity.this.onReceivedCompletedImages(uploadArr, addingFrom, uploadArr);
            }
        }

        @JavascriptInterface
        public void shouldDisableBackButton(boolean disable) {
            mDisableBackButton = disable;
        }

        @JavascriptInterface
        public void shouldDisableCancelButton(boolean disable) {
            mDisableCancelButton = disable;
        }

        @JavascriptInterface
        public void shouldDisableHeader(boolean disable) {
            shouldDisableBackButton(disable);
            shouldDisableCancelButton(disable);
        }

        @JavascriptInterface
        public void shouldCancelUpload() {
            mShouldCancelUpload = true;
        }

        @JavascriptInterface
        public void showCancelDialog() {
            // If the cancel dialog may be shown, either finish right away as canceled by the user (when the exit
            // dialog is suppressed) or dismiss any other dialogs and show the confirmation dialog.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mExitedWithBack = true; //FLAG THIS AS QUITTING AND NOT RETURNING
                    if (FujifilmSPASDKActivity.this.canShowDialog(cancelDialog)) {
                        if (FujifilmSPASDKActivity.this.suppressExitDialogOnBack) {
                            FujifilmSPASDKActivity.this.finishActivityWithSDKStatus(FFSDKStatusCode.USER_CANCELED);
                        } else {
                            FujifilmSPASDKActivity.this.dismissAllDialogsBut(cancelDialog);
                            cancelDialog.show();
                        }
                    }
                }
            });
        }

        @JavascriptInterface
        public void addMorePhotos(String indicesStr, int imageLimit, String userImageSet, String selectedImages) {
            // When the webview/ React tells us that it wants to open the image picker adding more photos, then show
            // the image picker with whatever image indices React tells us to replace.
            if (mIsPaused) {
                // Setup parameter to send when resumed
                mShouldShowImagePickerOnResume = true;
                mImagePickerImageIndices = indicesStr;
            } else {
                showImagePickerForImages(indicesStr, imageLimit, userImageSet, selectedImages);
            }
        }

        @JavascriptInterface
        public void addMorePhotos(String indicesStr) {
            // When the webview/ React tells us that it wants to open the image picker adding more photos, then show
            // the image picker with whatever image indices React tells us to replace.
            addMorePhotos(indicesStr, -1, "GLOBAL", "");
        }

        @JavascriptInterface
        public void removeUserImagesFromSet(String userImageIndices, String userImageSet) {
            if (userImageIndices == null || userImageIndices.equals("")) {
                return;
            }

            String[] indicesSplit = userImageIndices.split(",");

            for (String index : indicesSplit) {
                try {
                    Integer indexParsed = Integer.parseInt(index);
                    FFImage image = images.get(indexParsed);

                    if(image != null && image.getUserImageSet().contains(userImageSet)){
                        image.getUserImageSet().remove(userImageSet);
                    }
                } catch (NumberFormatException ignored) { }
            }
        }

        @JavascriptInterface
        public void addToImageSet(String userImageIndices, String userImageSet) {
            if (userImageIndices == null || userImageIndices.equals("")) {
                return;
            }

            String[] indicesSplit = userImageIndices.split(",");

            for (String index : indicesSplit) {
                try {
                    Integer indexParsed = Integer.parseInt(index);
                    FFImage image = images.get(indexParsed);

                    if(image != null){
                        image.addUserImageSet(userImageSet);
                    }
                } catch (NumberFormatException ignored) { }
            }
        }

        @JavascriptInterface
        public void replaceImageSet(String userImageIndices, String newUserImageSets) {

            String[] replacementSets;

            if (newUserImageSets == null || newUserImageSets.equals("")) {
                replacementSets = new String[]{};
            }
            else {
                replacementSets = newUserImageSets.split(",");
            }

            if (userImageIndices == null || userImageIndices.equals("")) {
                return;
            }

            String[] indicesSplit = userImageIndices.split(",");

            for (String index : indicesSplit) {
                try {
                    Integer indexParsed = Integer.parseInt(index);
                    FFImage image = images.get(indexParsed);

                    image.userImageSet = new HashSet<>();

                    for(String newUserImageSet : replacementSets) {
                        image.addUserImageSet(newUserImageSet);
                    }
                } catch (NumberFormatException ignored) { }
            }
        }

        @JavascriptInterface
        public void getHiResForUniqueIdentifiers(String imageData) {
            JsonArray imageDataArray = new Gson().fromJson(imageData, JsonArray.class);

            ArrayList<String> customIdentifiers = new ArrayList<>();

            for (JsonElement element : imageDataArray) {
                JsonObject elemObj = element.getAsJsonObject();
                String uniqueIdentifier = elemObj.getAsJsonPrimitive("uniqueIdentifier").getAsString();
                boolean isCustomIdentifier = elemObj.getAsJsonPrimitive("isCustomIdentifier").getAsBoolean();
                String imageType = elemObj.getAsJsonPrimitive("imageType").getAsString();

                if (isCustomIdentifier) {
                    customIdentifiers.add(uniqueIdentifier);
                } else {
                    try {
                        FFImage newImage;

                        if (imageType.equalsIgnoreCase("local")) {
                            File localFile = new File(uniqueIdentifier.replace("%QUOT%", "'"));

                            if (!localFile.exists()) {
                                String js = String.format(Locale.US,
                                        "fromAppImageNoLongerAvailableForUniqueIdentifier(%s)", toJsStringLiteral(uniqueIdentifier));

                                FujifilmSPASDKActivity.this.evaluateJavaScriptOnUIThread(js);

                                continue;
                            }

                            newImage = new FFImage(uniqueIdentifier);
                        } else {
                            newImage = new FFImage(new URL(uniqueIdentifier));
                        }

                        FujifilmSPASDKActivity.this.queuePendingUploadForMissingImage(newImage);

                        // NOTE: This only enqueues images for thumbnail generation, and does NOT perform any uploads
                        FujifilmSPASDKActivity.this.mThumbnailQueue.enqueueImage(FujifilmSPASDKActivity.this, newImage, true);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();

                        String js = String.format(Locale.US,
                                "fromAppImageNoLongerAvailableForUniqueIdentifier(%s)", toJsStringLiteral(uniqueIdentifier));

                        FujifilmSPASDKActivity.this.evaluateJavaScriptOnUIThread(js);
                    }
                }
            }

            // Immediately start uploading any prioritized items here
            if (FujifilmSPASDKActivity.this.mPrioritizedImages.size() > 0
                    && (FujifilmSPASDKActivity.this.mUploadsPhase == FFUploadPhase.COMPLETE || FujifilmSPASDKActivity.this.mUploadsPhase == FFUploadPhase.NOT_STARTED)) {
                FujifilmSPASDKActivity.this.startNextBatchOfUploads();
            }

            if (customIdentifiers.size() > 0) {
                // Set a flag that we're waiting for images to come back from the FF App
                synchronized (mCloudPreservedCartLock) {
                    mIsWaitingForPreservedCartImages = true;
                }

                // Broadcast to the FF App that we want it to send us the images for these identifiers
                Intent intent = new Intent("FUJIFILM_ACTION_GET_IMAGES_BY_UIDS");
                intent.putExtra("EXTRA_UIDS", customIdentifiers);

                LocalBroadcastManager.getInstance(FujifilmSPASDKActivity.this.mContext).sendBroadcast(intent);

                Log.d("fujifilm.spa.sdk", "Preserved cartImages need to be fetched");
            }
        }

        @JavascriptInterface
        public void updateCartItemCount(int count, String originatorUserID) {

            Log.d("fujifilm.spa.sdk", "updateCartItemCount");

            if(originatorUserID == null || originatorUserID.isEmpty()) {
                return;
            }

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(FujifilmSPASDKActivity.this.getApplicationContext());
            int originalCount = preferences.getInt(originatorUserID + "cartCount", 0);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(originatorUserID + "cartCount", count);
            editor.apply();

            if (originalCount != count) {
                // Broadcast that we've updated the cart item count
                Intent updateItemCountIntent = new Intent("com.elsadex.libs.spa.Analytics.Event");
                updateItemCountIntent.putExtra("FUJI_ANALYTICS_EVENT", "ACTION_CART_ITEM_COUNT_UPDATED");
                updateItemCountIntent.putExtra("EXTRA_CART_ITEM_COUNT", count);

                LocalBroadcastManager.getInstance(mContext).sendBroadcast(updateItemCountIntent);
            }
        }

        @JavascriptInterface
        public void getRotationFlags() {
            sendRotatedFlagsToWebview();
        }
    }
}
