package com.elsadex.libs.spa;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import com.afollestad.materialdialogs.MaterialDialog;
import com.example.ffimagepicker.models.ImageSource;
import com.elsadex.libs.spa.listeners.AddMorePhotosListener;
import com.elsadex.libs.spa.listeners.BraintreeCheckoutListener;
import com.elsadex.libs.spa.listeners.CartItemListener;
import com.elsadex.libs.spa.listeners.ImageTrayDragListener;
import com.elsadex.libs.spa.listeners.SPAThumbnailTaskListener;
import com.elsadex.libs.spa.listeners.SPAUploadTaskListener;
import com.elsadex.libs.spa.models.CartItemDetails;
import com.elsadex.libs.spa.models.FFUploadPhase;
import com.elsadex.libs.spa.models.ImageRequest;
import com.elsadex.libs.spa.models.spaApi.SPALogRequest;
import com.elsadex.libs.spa.utils.SPAHelper;
import com.elsadex.libs.spa.utils.ThumbnailGenerationQueue;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class FujifilmSPASDKActivity extends AppCompatActivity implements SPAUploadTaskListener, SPAThumbnailTaskListener, ImageTrayDragListener, AddMorePhotosListener, BraintreeCheckoutListener, ToolbarManager.ToolbarManagerEventHandler {

    private String userID;

    private int highestImageIndex = 0;

    private List<FFImage> images = Collections.synchronizedList(new ArrayList<FFImage>());

    private SPALogQueue logQueue;

    private LinkedHashMap<String, FFImage> mPrioritizedImages;

    private ThumbnailGenerationQueue mThumbnailQueue;

    private final WebAppInterface webAppInterface = new WebAppInterface();

    private int mTotalImageCount;

    private boolean mHasPreRenderedItems;

    /***************** Init and upload Locks *******************/

    private boolean mWaitingForInit;

    // Lock object for mShouldInitiateThumbnails and mTotalImageCount
    private final Object mInitWaitLock = new Object();

    // Flag for checking if ready to build thumbnails
    private boolean mShouldInitiateThumbnails;


    // Lock object for mShouldStartUploading
    private final Object mUploadWaitLock = new Object();
    // Flag for checking if ready to upload
    private boolean mShouldStartUploading;
    private boolean mWaitingToUpload;
    // Current upload phase
    private FFUploadPhase mUploadsPhase;

    /***************** Preserved Cart fields *******************/

    // Flag for when we are waiting for the user's preserved cart images
    private boolean mIsWaitingForPreservedCartImages = false;

    // Hi-res requests deferred until the preserved cart images arrive
    private final ArrayList<HiResRequest> pendingCloudHiResRequests = new ArrayList<>();
    private final Object mCloudPreservedCartLock = new Object();

    /**
     * Filled by setupExtraData with the preferred stores, optional shipping and billing info, and
     * any pre-rendered order.
     */
    private JsonObject mStartupData;

    /**
     * Holds the arguments of a hi-res request deferred until the preserved cart images arrive.
     */
    class HiResRequest {
        public String uid;
        public int apertureIndex;
        public String insetId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("fujifilm.spa.sdk", "onCreate");
        // Setup runs only on first creation. A recreated activity skips onCreateHelper.
        if (savedInstanceState != null) {
            return;
        }
        // Outside portrait orientation, delay the setup by one second
        if (getResources().getConfiguration().orientation != 1) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onCreateHelper();
                }
            }, 1000L);
        } else {
            onCreateHelper();
        }
    }

    /**
     * Builds mStartupData from stored preferences. When the combined encrypted preferred-store
     * entry decrypts to empty, every other key ending in "FujifilmSPAPreferredStore" is merged
     * into one JSON object, keyed by its prefix. For example, "abcFujifilmSPAPreferredStore"
     * becomes field "abc". The old keys are then removed and the combined entry is written
     * encrypted.
     */
    private void setupExtraData(boolean shouldRetainAddressUserInfo, Intent intent) {
        mStartupData = new JsonObject();
        Security s = new Security(getApplicationContext());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String preferredStoreInfo = preferences.getString("FujifilmSPAPreferredStore", "");
        preferredStoreInfo = s.decrypt(preferredStoreInfo);
        JsonObject preferredStores = new JsonObject();
        if (TextUtils.isEmpty(preferredStoreInfo)) {
            // Move the per-key preferred store entries into a single encrypted entry
            Map<String, ?> data = preferences.getAll();
            Set<String> keys = data.keySet();
            Object[] keysArray = keys.toArray();
            int keyCount = keys.size();
            List<String> keysToDelete = new ArrayList<>();
            boolean foundData = false;
            for (int i = 0; i < keyCount; i++) {
                String key = (String) keysArray[i];
                if (!key.equals("FujifilmSPAPreferredStore") && key.endsWith("FujifilmSPAPreferredStore")) {
                    foundData = true;
                    keysToDelete.add(key);
                    String preferredStoreData = (String) data.get(key);
                    // Blank values are left out of the merged object, but their keys are still
                    // deleted below.
                    if (preferredStoreData != null && !preferredStoreData.trim().equals("")) {
                        // A value that is not a JSON object throws here, and nothing in this
                        // method catches it.
                        JsonObject preferredStoreObj = new JsonParser().parse(preferredStoreData).getAsJsonObject();
                        preferredStores.add(key.replace("FujifilmSPAPreferredStore", ""), preferredStoreObj);
                    }
                }
            }
            SharedPreferences.Editor editor = preferences.edit();
            if (foundData) {
                for (int i = 0; i < keysToDelete.size(); i++) {
                    editor.remove(keysToDelete.get(i));
                }
                preferredStoreInfo = String.format(Locale.US, "%s", preferredStores);
            } else {
                // With no per-key entries found, "{}" is stored so the combined entry is still
                // written.
                preferredStoreInfo = "{}";
            }
            preferredStoreInfo = s.encrypt(preferredStoreInfo);
            editor.putString("FujifilmSPAPreferredStore", preferredStoreInfo);
            editor.apply();
        } else {
            preferredStores = new JsonParser().parse(preferredStoreInfo).getAsJsonObject();
        }
        mStartupData.add("FujifilmSPAPreferredStore", preferredStores);
        if (shouldRetainAddressUserInfo) {
            String eShippingInfo = preferences.getString("FujifilmSPAShippingInfo", "");
            String shippingInfo = s.decrypt(eShippingInfo);
            if (shippingInfo != null) {
                // Shipping text that fails to parse is silently skipped, and no shipping entry is
                // added.
                try {
                    JsonObject shippingObj = new JsonParser().parse(shippingInfo).getAsJsonObject();
                    mStartupData.add("FujifilmSPAShippingInfo", shippingObj);
                } catch (Exception e) {
                }
            }
            String eBillingInfo = preferences.getString("FujifilmSPABillingInfo", "");
            String billingInfo = s.decrypt(eBillingInfo);
            if (billingInfo != null) {
                try {
                    JsonObject billingObj = new JsonParser().parse(billingInfo).getAsJsonObject();
                    mStartupData.add("FujifilmSPABillingInfo", billingObj);
                } catch (Exception e) {
                }
            }
        }
        // This must run after mStartupData is created above, because setupPreRenderedOrder adds to
        // it.
        if (mHasPreRenderedItems) {
            setupPreRenderedOrder(intent);
        }
    }

    private void setupPreRenderedOrder(Intent intent) {
        PreRenderedOrder preRenderedOrder = (PreRenderedOrder) intent.getSerializableExtra("EXTRA_PRERENDERED_ORDER");
        try {
            GsonBuilder builder = new GsonBuilder();
            Gson gson = builder.create();
            mStartupData.add("FujifilmOrder", gson.toJsonTree(preRenderedOrder));
        } catch (Exception e) {
        }
    }

    /**
     * Returns true unless the stored flag decrypts to "true". Suppressing also records the popup
     * as seen, so later launches without suppression will not show it either.
     */
    private boolean checkShowTermsAndPrivacyPolicy(boolean suppressTermsAndPrivacyPolicy, SharedPreferences preferences) {
        Security s = new Security(getApplicationContext());
        if (suppressTermsAndPrivacyPolicy) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("FujifilmSPASeenWelcomePopup", s.encrypt("true"));
            editor.apply();
            return false;
        }
        String encryptedPreferenceString = preferences.getString("FujifilmSPASeenWelcomePopup", "");
        String decryptedPreferenceString = encryptedPreferenceString == null ? null
                : s.decrypt(encryptedPreferenceString);
        return decryptedPreferenceString == null || !decryptedPreferenceString.equals("true");
    }

    /**
     * Always reports a cart count of 0 to the callback immediately, on the calling thread.
     */
    public static void RetrieveCartItemCount(String originatorUserID, Context context, String apiKey,
            CartItemListener callback) {
        CartItemDetails details = new CartItemDetails();
        details.setmCartItemCount(0);
        callback.onCartItemDetailsFinished(details);
    }


    private final BroadcastReceiver mThumbnailBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // Broadcasts without an action are ignored.
            if (intent == null || intent.getAction() == null) {
                return;
            }

            if (intent.getAction().equals("ACTION_GET_IMAGE_RESPONSE")) {
                final ImageRequest request = (ImageRequest) intent.getSerializableExtra("EXTRA_IMAGE_REQUEST");
                if (request == null) {
                    Log.e("fujifilm.spa.sdk", "Received broadcast for " + intent.getAction() + " but it was missing the extra for "
                            + "EXTRA_IMAGE_REQUEST" + ". Discarding the result");
                    return;
                }

                // Only request type 3 is handled. Responses of any other type are dropped.
                switch (request.getRequestType()){
                    case 3:{
                        final PreviewRequestMetadata metadata = (PreviewRequestMetadata)request.getMetadata();
                        // With a bitmap, the data is sent inline as base64. Without one, the
                        // string extra goes to generateMidResImage on a background thread.
                        if(intent.hasExtra("EXTRA_GENERATED_IMAGE")){
                            Bitmap image = (Bitmap)intent.getParcelableExtra("EXTRA_GENERATED_IMAGE");
                            String base64OrPath = "";
                            if(image != null){
                                base64OrPath = SPAHelper.EncodeToBase64(image);
                            }
                            // Recycling must come after the base64 encoding, because a recycled
                            // bitmap can no longer be read.
                            if(image != null){
                                image.recycle();
                            }

                            // Only the identifier and the inset id are escaped. The boolean is
                            // inserted unquoted as a true or false literal.
                            final String fullUrl = String.format(Locale.US,
                                    "fromAppGetHiResImageData('%s','%s','%s', %d, %d, %s, %d, '%s')",
                                    escapeJavaScriptString(metadata.getUniqueIdentifier()),
                                    "",
                                    base64OrPath,
                                    Long.valueOf(request.getImage().imageWidth),
                                    Long.valueOf(request.getImage().imageHeight),
                                    String.valueOf(metadata.isUniqueIdentifier()),
                                    metadata.getApertureIndex(),
                                    escapeJavaScriptString(metadata.getInsetID()));
                            evaluateJavaScriptOnUIThread(fullUrl);
                        }else{
                            AsyncTask.execute(new Runnable() {
                                @Override
                                public void run() {
                                    String midResStr = intent.getStringExtra("EXTRA_GENERATED_IMAGE_STRING");
                                    if(midResStr == null){
                                        midResStr = "";
                                    }
                                    generateMidResImage(request.getImage(), midResStr, metadata.getUniqueIdentifier(),
                                            metadata.isUniqueIdentifier(), metadata.getApertureIndex(), metadata.getInsetID());
                                }
                            });
                        }
                    }break;
                }


            }
        }
    };

    @Override
    protected void onNewIntent(Intent intent) {
        // The extras are checked in this fixed order and only the first match is handled. An
        // intent carrying several of these keys therefore triggers a single action.
        if (intent.hasExtra("IMAGES_FROM_PICKER")) {
            onImagePickerFinished((ArrayList<FFImage>)intent.getSerializableExtra("IMAGES_FROM_PICKER"));
        } else if (intent.hasExtra("COMPLETED_IMAGES")) {
            onReceivedCompletedImages(
                    (ArrayList<FFImage>)intent.getSerializableExtra("COMPLETED_IMAGES"),
                    intent.getStringExtra("INTERNAL_ADDING_FROM"),
                    (List<FFImage>)intent.getSerializableExtra("EXTRA_REQUEST_DATA_FOR_UPLOAD_IMAGES")
            );
        } else if (intent.hasExtra("PRESERVED_CART_IMAGES")) {
            onReceivedExtraImagesFromCloud(
                    (ArrayList<FFImage>)intent.getSerializableExtra("PRESERVED_CART_IMAGES")
            );
        } else if (intent.hasExtra("INITIAL_IMAGE_THUMBNAILS")) {
            onReceivedThumbnailImages(
                    (ArrayList<FFImage>)intent.getSerializableExtra("INITIAL_IMAGE_THUMBNAILS")
            );
        } else if (intent.hasExtra("IMAGE_UID")) {
            ArrayList<String> uniqueIdentifiers = (ArrayList<String>)intent.getSerializableExtra("IMAGE_UID");
            for(String uniqueIdentifier : uniqueIdentifiers){
                String js = String.format(Locale.US, "fromAppImageNoLongerAvailableForUniqueIdentifier('%s')", escapeJavaScriptString(uniqueIdentifier));
                evaluateJavaScriptOnUIThread(js);
            }
        } else if (intent.hasExtra("CLOSE_SDK")) {
            // With no STATUS_CODE extra, the activity closes with FATAL_ERROR.
            int statusCodeInt = intent.getIntExtra("STATUS_CODE", FFSDKStatusCode.FATAL_ERROR.getValue());
            FFSDKStatusCode statusCode = FFSDKStatusCode.getErrorFromInt(statusCodeInt);
            finishActivityWithSDKStatus(statusCode);
        } else if (intent.hasExtra("EXTRA_CANCEL_IMAGE_PICKING")) {
            evaluateJavaScriptOnUIThread("fromAppImagePickerCanceled()");
        }
    }


    /**
     * Each flag is reported to the page by sendRotatedFlagsToWebview only while it is true.
     */
    private boolean mURLSRotated = false;
    private boolean mBase64sRotated = false;


    private void notifyWebsiteOfAddToCartFailure(){
        String js = "fromAppAddToCartFailure()";
        evaluateJavaScriptOnUIThread(js);
    }

    private static String escapeJavaScriptString(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029' || c == '<' || c == '>') {
                        sb.append(String.format(Locale.US, "\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    /**
     * Only flags that are true are sent. A false value is never sent to the page.
     */
    private void sendRotatedFlagsToWebview(){
        if(mURLSRotated){
            String js = String.format(Locale.US, "fromAppGetURLsAlreadyRotated(%b)", mURLSRotated);
            evaluateJavaScriptOnUIThread(js);
        }
        if(mBase64sRotated){
            String js = String.format(Locale.US, "fromAppGetBase64sAlreadyRotated(%b)", mBase64sRotated);
            evaluateJavaScriptOnUIThread(js);
        }
    }


    // Called with the initial images once their thumbnails are available
    private void onReceivedThumbnailImages(ArrayList<FFImage> completedImages) {
        images = completedImages;
        for (FFImage image : images) {
            image.index = highestImageIndex++;
            if (image.getUserImageSet().isEmpty()) {
                // The default user image set is "GLOBAL"
                image.addUserImageSet("GLOBAL");
            }
        }

        // The flag and the count are set together under mInitWaitLock, so a reader holding the
        // lock never sees one without the other.
        synchronized (mInitWaitLock) {
            mShouldInitiateThumbnails = true;
            mTotalImageCount = images.size();
        }

        // Thumbnails start here only if init is already waiting. Otherwise the flag set above is
        // what lets them start later.
        if (mWaitingForInit) {
            startCreatingBase64Thumbnails();
        }
    }

    private boolean mDisableBackButton;

    /**
     * A null completedImages list means the add failed. In that case the back button is
     * re-enabled, the page is told, a dialog is shown on the UI thread and an error is logged.
     */
    private void onReceivedCompletedImages(ArrayList<FFImage> completedImages, String addingFrom, List<FFImage> originallyRequestedImages) {
        if (completedImages == null) {
            mDisableBackButton = false;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showHideProcessing(false, "", false, false);
                    notifyWebsiteOfAddToCartFailure();

                    MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(FujifilmSPASDKActivity.this);
                    dialogBuilder.positiveText(android.R.string.ok);
                    dialogBuilder.cancelable(false);
                    dialogBuilder.content(R.string.cannot_add_images_to_cart);

                    dialogBuilder.build().show();
                }
            });

            String message = String.format("Failed to retrieve share from Examplecloud. User ID: %s. Device: %s.", userID, Build.MODEL);
            // Requested identifiers are appended to the log when available. Any failure while
            // collecting them is ignored, so the log is still sent.
            if (originallyRequestedImages != null) {
                try {
                    ArrayList<String> contentTokens = new ArrayList<>();
                    for (FFImage image : originallyRequestedImages) {
                        contentTokens.add(image.getUniqueIdentifier());
                    }
                    message += String.format(" Content tokens: %s", TextUtils.join(", ", contentTokens));
                } catch (Exception e) {
                }
            }

            SPALogRequest request = new SPALogRequest("Error", "", message, 0, "FujifilmSPASDKActivity");
            logQueue.addLog(request);

            return;
        }

        // If completedImages repeats an identifier, the last entry wins.
        HashMap<String, FFImage> imageHashMap = new HashMap<>();
        for (FFImage image : completedImages) {
            imageHashMap.put(image.getUniqueIdentifier(), image);
        }
        for (FFImage image : images) {
            if (imageHashMap.containsKey(image.getUniqueIdentifier())){
                FFImage incomingImage = imageHashMap.get(image.getUniqueIdentifier());
                // An image that already has a url keeps it and its header. Only missing urls are
                // filled in.
                if(image.url == null){
                    image.url = incomingImage.url;
                    image.setAuthorizationHeader(incomingImage.getAuthorizationHeader());
                }
                // mPrioritizedImages keeps insertion order. Re-putting an existing key updates the
                // value but keeps its original position.
                mPrioritizedImages.put(image.getUniqueIdentifier(), image);
            }
        }
        String js = String.format(Locale.US, "fromAppImagesAddedToCart('%s')", escapeJavaScriptString(addingFrom));
        evaluateJavaScriptOnUIThread(js);

        synchronized (mUploadWaitLock) {
            mShouldStartUploading = true;
        }

        // A new batch starts only when something is waiting or no batch is active, so a running
        // batch is not started twice.
        if (mWaitingToUpload || mUploadsPhase == FFUploadPhase.COMPLETE || mUploadsPhase == FFUploadPhase.NOT_STARTED) {
            startNextBatchOfUploads();
        }
    }


    /**
     * A null list is ignored entirely, and mIsWaitingForPreservedCartImages stays set.
     */
    private void onReceivedExtraImagesFromCloud(ArrayList<FFImage> extraImages) {
        if (extraImages != null) {
            for (FFImage img : extraImages) {
                queuePendingUploadForMissingImage(img);
                mThumbnailQueue.enqueueImage(this, img, true);
            }

            if (mPrioritizedImages.size() > 0 &&
                    (mUploadsPhase == FFUploadPhase.COMPLETE || mUploadsPhase == FFUploadPhase.NOT_STARTED)) {
                // No upload batch is in progress, so start one
                startNextBatchOfUploads();
            }

            // The flag is cleared and the deferred hi-res requests are replayed under the same
            // lock. This keeps a new request from being queued after the replay and never sent.
            synchronized (mCloudPreservedCartLock) {
                mIsWaitingForPreservedCartImages = false;

                // Since we now have the Cloud images, process any HiRes requests that were waiting for cloud images
                for (HiResRequest hrr : pendingCloudHiResRequests) {
                    webAppInterface.getHiResImageData(hrr.uid, true, hrr.apertureIndex, hrr.insetId);
                }

                pendingCloudHiResRequests.clear();
            }
        }
    }

    /**
     * Carried inside an ImageRequest so that a preview response can be matched back to its
     * identifier, aperture index and inset.
     */
    private class PreviewRequestMetadata implements Serializable{
        private final String mUniqueIdentifier;
        private final boolean mIsUniqueIdentifier;
        private final int mApertureIndex;
        private final String mInsetID;
        PreviewRequestMetadata(
                String uniqueIdentifier,
                boolean isUniqueIdentifier,
                int apertureIndex,
                String insetID){
            mUniqueIdentifier = uniqueIdentifier;
            mIsUniqueIdentifier = isUniqueIdentifier;
            mApertureIndex = apertureIndex;
            mInsetID = insetID;
        }
        String getUniqueIdentifier(){
            return mUniqueIdentifier;
        }
        boolean isUniqueIdentifier(){
            return mIsUniqueIdentifier;
        }
        int getApertureIndex(){
            return mApertureIndex;
        }
        String getInsetID(){
            return mInsetID;
        }
    }

    private final BroadcastReceiver mImagePickerBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("ALBUMS_ACTION_PHOTOS_SELECTED")) {
                // The receiver unregisters itself on the first selection, so each registration
                // yields at most one result.
                LocalBroadcastManager.getInstance(FujifilmSPASDKActivity.this).unregisterReceiver(mImagePickerBroadcastReceiver);
                boolean userCancelled = intent.getBooleanExtra("EXTRA_USER_CANCELLED", false);
                if (userCancelled) {
                    evaluateJavaScriptOnUIThread("fromAppImagePickerCanceled()");
                    return;
                }
                HashMap<String, ImageSource> images = (HashMap<String, ImageSource>)intent.getSerializableExtra("ImagesToUpload");
                if (images == null) {
                    return;
                }
                ArrayList<FFImage> outgoingImages = new ArrayList<FFImage>();
                for (String image: images.keySet()) {
                    ImageSource source = images.get(image);
                    if (source == ImageSource.UNDEFINED) {
                        continue;
                    }
                    // A MULTIPLE source matches both checks, so it adds two FFImage entries with
                    // the same identifier. UNDEFINED sources add none.
                    if (source == ImageSource.PRETAG || source == ImageSource.MULTIPLE) {
                        FFImage ffImage = new FFImage(image);
                        outgoingImages.add(ffImage);
                    }
                    if (source == ImageSource.LOCAL || source == ImageSource.MULTIPLE) {
                        FFImage ffImage = new FFImage(image);
                        outgoingImages.add(ffImage);
                    }
                }
                // Images are handed on in HashMap key order, which is not the order the user
                // selected them in.
                onImagePickerFinished(outgoingImages);
            }
        }
    };

    private final BroadcastReceiver mAdditionalDataResponseBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            if (action.equals("ACTION_DATA_RESPONSE")) {
                // Data responses go through the same dispatch as onNewIntent.
                onNewIntent(intent);
            }
        }
    };
}
