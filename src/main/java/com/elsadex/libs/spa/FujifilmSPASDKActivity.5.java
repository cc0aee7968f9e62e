package com.elsadex.libs.spa;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.webkit.WebView;
import com.afollestad.materialdialogs.MaterialDialog;
import com.elsadex.libs.spa.listeners.AddMorePhotosListener;
import com.elsadex.libs.spa.listeners.BraintreeCheckoutListener;
import com.elsadex.libs.spa.listeners.ImageTrayDragListener;
import com.elsadex.libs.spa.listeners.SPAThumbnailTaskListener;
import com.elsadex.libs.spa.listeners.SPAUploadTaskListener;
import com.elsadex.libs.spa.models.FFImageUploadStatus;
import com.elsadex.libs.spa.models.FFUploadPhase;
import com.elsadex.libs.spa.utils.CustomFFImageSerializer;
import com.elsadex.libs.spa.utils.SPAUploadTask;
import com.elsadex.libs.spa.utils.ThumbnailGenerationQueue;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

public class FujifilmSPASDKActivity extends AppCompatActivity implements SPAUploadTaskListener,
        SPAThumbnailTaskListener, ImageTrayDragListener, AddMorePhotosListener, BraintreeCheckoutListener,
        ToolbarManager.ToolbarManagerEventHandler {
    private String apiKey;
    private Context mContext;
    /**
     * Shared with upload and thumbnail callbacks, hence the synchronized wrapper.
     */
    private List<FFImage> images = Collections.synchronizedList(new ArrayList<FFImage>());
    private final ArrayList<FFImage> imagesFromPreservedCart = new ArrayList<>();

    private SPALogQueue logQueue;
    private boolean suppressExitDialogOnBack;
    private ToolbarManager toolbarManager;
    private int mItemsPurchased = 0;
    private String mExitPoint = "";
    private String mPromoCodeUsed = "";
    private String mEntryPoint = "";
    private String mExitMethod = "";
    private String mDeliveryType = "";
    private String mPickupLocation = "";
    private int mAddressValidationErrors = 0;
    private boolean mExitedWithBack = false;
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private WebView webView;

    public void onBackPressed() {

        if(toolbarManager.isCustomLeftButton()) {
            toolbarManager.pressLeftButton();
            return;
        }

        // On the first page, back exits. If cancelDialog is missing or another dialog blocks it,
        // the activity closes with FATAL_ERROR.
        if (isInitialPage) {
            mExitedWithBack = true;

            if (cancelDialog != null && canShowDialog(cancelDialog)) {
                // canShowDialog has already run, so mShouldDisableWebview is set even on this
                // direct exit.
                if (suppressExitDialogOnBack) {
                    finishActivityWithSDKStatus(FFSDKStatusCode.USER_CANCELED);
                } else {
                    cancelDialog.show();
                }
            } else {
                finishActivityWithSDKStatus(FFSDKStatusCode.FATAL_ERROR);
            }
        } else {
            // Back on this page closes with ORDER_COMPLETE and the order id. mExitedWithBack makes
            // the exit method "Back Button" (0), not "Done Button".
            if (shouldHideHeaderButtons) {
                mExitedWithBack = true;
                finishActivityWithSDKStatus(FFSDKStatusCode.ORDER_COMPLETE, orderId);
            } else {
                if (!mDisableBackButton) {
                    // Back navigation inside the flow is left to the page.
                    String js = "fromAppGoBack()";

                    evaluateJavaScriptOnUIThread(js);
                }
            }
        }
    }

    private void dismissAllDialogsBut(Dialog dialog) {

        // Passing cancelDialog keeps pleaseWaitDialog and progressDialogWithText open as well.
        // Passing null dismisses every dialog.
        if (dialog == null || (!dialog.equals(pleaseWaitDialog) && !dialog.equals(cancelDialog))) {
            if (pleaseWaitDialog != null) {
                pleaseWaitDialog.dismiss();
            }
        }
        if (dialog == null || (!dialog.equals(progressDialogWithText) && !dialog.equals(cancelDialog))) {
            if (progressDialogWithText != null) {
                progressDialogWithText.dismiss();
            }
        }
        if (dialog == null || (!dialog.equals(lostConnectionDialog))) {
            if (lostConnectionDialog != null) {
                lostConnectionDialog.dismiss();
            }
        }
        if (dialog == null || (!dialog.equals(cancelDialog))) {
            if (cancelDialog != null) {
                cancelDialog.dismiss();
            }
        }
        if (dialog == null || (!dialog.equals(mShowAlertDialog))) {
            if (mShowAlertDialog != null) {
                mShowAlertDialog.dismiss();
            }
        }
        if (dialog == null || (!dialog.equals(fatalErrorDialog))) {
            if (fatalErrorDialog != null) {
                fatalErrorDialog.dismiss();
            }
        }
        if (dialog == null || (!dialog.equals(mLocationFixErrorDialog))) {
            if (mLocationFixErrorDialog != null) {
                mLocationFixErrorDialog.dismiss();
            }
        }
        if (dialog == null || (!dialog.equals(mLocationPermissionDeniedDialog))) {
            if (mLocationPermissionDeniedDialog != null) {
                mLocationPermissionDeniedDialog.dismiss();
            }
        }
        if (dialog == null || (!dialog.equals(mCameraPermissionDeniedDialog))) {
            if (mCameraPermissionDeniedDialog != null) {
                mCameraPermissionDeniedDialog.dismiss();
            }
        }
        if (dialog == null || (!dialog.equals(mLocationServicesDisabledDialog))) {
            if (mLocationServicesDisabledDialog != null) {
                mLocationServicesDisabledDialog.dismiss();
            }
        }
        if (dialog == null || (!dialog.equals(mStoragePermissionDeniedDialog))) {
            if (mStoragePermissionDeniedDialog != null) {
                mStoragePermissionDeniedDialog.dismiss();
            }
        }
        if (dialog == null || (!dialog.equals(mLocationServicesGPSOnlyDialog))) {
            if (mLocationServicesGPSOnlyDialog != null) {
                mLocationServicesGPSOnlyDialog.dismiss();
            }
        }
    }

    /**
     * Returning true also sets mShouldDisableWebview, even when the caller then shows nothing.
     * progressDialogWithText, mStoragePermissionDeniedDialog and mLocationServicesGPSOnlyDialog
     * are never consulted here.
     */
    synchronized private boolean canShowDialog(Dialog dialog) {
        //A dialog may be shown only while no other dialog is showing; a showing pleaseWaitDialog
        //does not block pleaseWaitDialog, cancelDialog or mShowAlertDialog

        if ((dialog != null && (dialog.equals(pleaseWaitDialog) || dialog.equals(cancelDialog) || dialog.equals(mShowAlertDialog)))
                || pleaseWaitDialog == null || !pleaseWaitDialog.isShowing()) {

            if ((dialog != null && dialog.equals(lostConnectionDialog))
                    || lostConnectionDialog == null || !lostConnectionDialog.isShowing()) {

                if ((dialog != null && dialog.equals(cancelDialog))
                        || cancelDialog == null || !cancelDialog.isShowing()) {

                    if ((dialog != null && dialog.equals(mShowAlertDialog))
                            || mShowAlertDialog == null || !mShowAlertDialog.isShowing()) {

                        if ((dialog != null && dialog.equals(fatalErrorDialog))
                                || fatalErrorDialog == null || !fatalErrorDialog.isShowing()) {

                            if ((dialog != null && dialog.equals(mLocationFixErrorDialog))
                                    || mLocationFixErrorDialog == null || !mLocationFixErrorDialog.isShowing()) {

                                if ((dialog != null && dialog.equals(mLocationPermissionDeniedDialog))
                                        || mLocationPermissionDeniedDialog == null || !mLocationPermissionDeniedDialog.isShowing()) {

                                    if ((dialog != null && dialog.equals(mCameraPermissionDeniedDialog))
                                            || mCameraPermissionDeniedDialog == null || !mCameraPermissionDeniedDialog.isShowing()) {

                                        if ((dialog != null && dialog.equals(mLocationServicesDisabledDialog))
                                                || mLocationServicesDisabledDialog == null || !mLocationServicesDisabledDialog.isShowing()) {
                                            mShouldDisableWebview = true;
                                            return true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    private ThumbnailGenerationQueue mThumbnailQueue;
    private String orderId = "";
    private boolean isInitialPage = true;
    private boolean shouldHideHeaderButtons = false;
    private FFUploadPhase mUploadsPhase;
    private boolean mShouldCancelUpload;
    private Dialog pleaseWaitDialog;
    private Dialog progressDialogWithText;
    private MaterialDialog cancelDialog;
    private MaterialDialog lostConnectionDialog;
    private MaterialDialog fatalErrorDialog;
    private MaterialDialog mShowAlertDialog;
    private MaterialDialog mLocationServicesGPSOnlyDialog;
    private MaterialDialog mLocationServicesDisabledDialog;
    private MaterialDialog mLocationPermissionDeniedDialog;
    private MaterialDialog mLocationFixErrorDialog;
    private MaterialDialog mStoragePermissionDeniedDialog;
    private MaterialDialog mCameraPermissionDeniedDialog;
    private ArrayList<SPAUploadTask> mUploadTasks;
    private boolean mShouldDisableWebview = false;
    private boolean mDisableBackButton;
    private boolean mDisableCancelButton;

    private int mTotalImageCount;

    private DisplayImageOptions mDisplayImageOptions;
    private String mSPAFilePostEndpoint;
    /**
     * -1 means no promo error was reported.
     */
    private int promoError = -1;
    private boolean mShouldShowAddMorePhotosButton;
    private boolean mShouldInitiateThumbnails;
    private boolean mWaitingForInit;
    private final Object mInitWaitLock = new Object();
    private boolean mShouldStartUploading;
    private boolean mWaitingToUpload;
    private final Object mUploadWaitLock = new Object();

    private void startCreatingBase64Thumbnails() {
        synchronized (mInitWaitLock) {
            // Until mShouldInitiateThumbnails is set, the request is only remembered through
            // mWaitingForInit.
            if (!mShouldInitiateThumbnails) {
                mWaitingForInit = true;
                return;
            }
        }
        // The page gets the image list before any thumbnail, since fromAppGetThumbnail refers to
        // images by index.
        sendUserImagesToWebsite();

        if (mTotalImageCount > 0 && images.size() > 0) {
            Log.d("fujifilm.spa.sdk", "Start Creating Thumbnails");

            for (FFImage img : images) {
                mThumbnailQueue.enqueueImage(mContext, img, false);
            }

        }
        if (mThumbnailQueue != null) {
            mThumbnailQueue.resume();
        }
    }

    private boolean sentUserImagesToWebsite = false;

    private String serializeFFImages(List<FFImage> images) {
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(FFImage.class, new CustomFFImageSerializer());
        Gson gson = builder.create();


        // The JSON is placed inside a single-quoted JavaScript string by the callers.
        return gson.toJson(images);
    }

    private void sendUserImagesToWebsite() {
        // The list is sent to the page at most once per activity instance.
        if (sentUserImagesToWebsite) {
            return;
        }

        sentUserImagesToWebsite = true;

        String js = String.format(Locale.US, "fromAppGetUserImages('%s')", serializeFFImages(images));

        evaluateJavaScriptOnUIThread(js);
    }

    private LinkedHashMap<String, FFImage> mPrioritizedImages;

    private void prioritizeUpload() {
        for (String imageIndex : mImagesToCheckout) {

            // Checkout entries are decimal indexes into images. Non-numeric text throws
            // NumberFormatException, and an out-of-range index throws IndexOutOfBoundsException.
            FFImage image = images.get(Integer.parseInt(imageIndex));
            if (image != null && image.imageUploadStatus != FFImageUploadStatus.FINISHED) {
                // Keying by unique identifier adds a repeated checkout index only once.
                // LinkedHashMap keeps the checkout order for startUploadToSPA.
                if (!mPrioritizedImages.containsKey(image.getUniqueIdentifier())) {

                    //Add the image to the prioritized images map, keyed by its unique identifier
                    mPrioritizedImages.put(image.getUniqueIdentifier(), image);
                }
            }
        }

        Log.d("fujifilm.spa.sdk", String.format("Prioritized Images size %d ", mPrioritizedImages.size()));

        // Uploading starts if any list still has work. Otherwise the cart counts as fully uploaded
        // right away.
        if (!mPrioritizedImages.isEmpty() || !mImagesToCheckout.isEmpty() || !mImagesToUpload.isEmpty()
                || !mImagesToUploadNext.isEmpty()) {
            mShouldStartUploading = true;
            startUploadToSPA();
        } else {
            Log.d("fujifilm.spa.sdk", "No images to prioritize");
            onFinishedUploadingImagesInCart();
        }
    }

    private void initImageLoader(Context context) {
        // The cache directory comes from mContext, not the context argument, so mContext must be
        // set first. The disk cache has no size limit.
        final File cacheDir = StorageUtils.getOwnCacheDirectory(mContext, "cloud-thumbnail-cache");
        DisplayImageOptions optionsList = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.placeholder)
                .showImageOnFail(R.drawable.img_broken_media)
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new FadeInBitmapDisplayer(300)).build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY)
                .defaultDisplayImageOptions(optionsList)
                .threadPoolSize(3)
                .diskCache(new UnlimitedDiskCache(cacheDir))
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .memoryCacheExtraOptions(360, 360)
                .build();

        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config);

        // These options override the defaults above for calls that pass them explicitly. They
        // scale exactly and ignore EXIF orientation.
        mDisplayImageOptions = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.EXACTLY)
                .considerExifParams(false).build();
    }

    @Override
    public void onToolbarBackPressed() {
        onBackPressed();
    }

    @Override
    public void onToolbarExitPressed() {
        if (mDisableCancelButton) {
            return;
        }

        // Marks the exit as "Cancel Button" (2) if this dialog leads to finishing.
        mExitedWithBack = false;

        if (canShowDialog(cancelDialog)) {

            dismissAllDialogsBut(cancelDialog);
            cancelDialog.show();
        }
    }

    @Override
    public void evaluateToolbarActionJs(String javascript) {
        evaluateJavaScriptOnUIThread(javascript);
    }

    private String mLastUploadedImageID;

    private void startUploadToSPA() {
        synchronized (mUploadWaitLock) {
            // The flag is consumed here, so every call needs a fresh true (prioritizeUpload sets
            // one). A call without it only records mWaitingToUpload and uploads nothing.
            if (!mShouldStartUploading) {
                mWaitingToUpload = true;
                Log.w("fujifilm.spa.sdk", "Waiting for uploads to start due to missing data from integrator.");
                return;
            } else {
                mShouldStartUploading = false;
            }
        }
        // The cap is max(CPU_COUNT * 2, 10). With 4 cores that is 10, and with 8 cores it is 16.
        // Tasks already in mUploadTasks that are not FINISHED count toward it.
        int maxNumberOfQueuedTasks = Math.max(CPU_COUNT * 2, 10);

        mUploadsPhase = FFUploadPhase.IN_PROGRESS;
        Log.d("fujifilm.spa.sdk", "Starting Upload");

        if (images.size() + imagesFromPreservedCart.size() > 0) {

            //Get the number of running tasks so we don't queue too many at the same time
            int numRunningTasks = 0;

            for (SPAUploadTask t : mUploadTasks) {
                if (t != null && t.getStatus() != AsyncTask.Status.FINISHED) {
                    numRunningTasks++;
                }
            }

            // Prioritized images are started first. Hitting the cap here falls through to the next
            // loop, which then returns at once.
            for (FFImage image : mPrioritizedImages.values()) {
                if (numRunningTasks >= maxNumberOfQueuedTasks) {
                    break;
                }

                if (image != null) {
                    mLastUploadedImageID = image.getUniqueIdentifier();
                    SPAUploadTask uploadTask = new SPAUploadTask(apiKey, mSPAFilePostEndpoint, image, this, mContext,
                            logQueue);
                    uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    mUploadTasks.add(uploadTask);
                    numRunningTasks++;
                } else {
                    // A null entry marks the phase COMPLETE, but the loop keeps going and may
                    // start later images.
                    mUploadsPhase = FFUploadPhase.COMPLETE;
                }
            }

            for (FFImage image : mImagesToUpload) {
                if (numRunningTasks >= maxNumberOfQueuedTasks) {
                    return;
                }

                if (image != null) {
                    mLastUploadedImageID = image.getUniqueIdentifier();
                    SPAUploadTask uploadTask = new SPAUploadTask(apiKey, mSPAFilePostEndpoint, image, this, mContext,
                            logQueue);
                    uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    mUploadTasks.add(uploadTask);
                    numRunningTasks++;
                } else {
                    mUploadsPhase = FFUploadPhase.COMPLETE;
                }
            }
        } else {
            Log.d("fujifilm.spa.sdk", String.format("startUpload: Should show add more photos: %s",
                    mShouldShowAddMorePhotosButton ? "True" : "False"));
            // With no images at all, the activity closes with NO_VALID_IMAGES unless the
            // add-more-photos button is meant to be shown.
            if (!mShouldShowAddMorePhotosButton) {
                finishActivityWithSDKStatus(FFSDKStatusCode.NO_VALID_IMAGES);
            }
        }
    }

    private List<FFImage> mImagesToUpload;
    private List<String> mImagesToCheckout;
    private List<FFImage> mImagesToUploadNext;

    private void startNextBatchOfUploads() {
        // Queued next-batch images join the current list. Uploads still start only if
        // mShouldStartUploading is true.
        mImagesToUpload.addAll(mImagesToUploadNext);
        mImagesToUploadNext.clear();
        startUploadToSPA();
    }

    @Override
    public void onFinishedCreatingThumbnail(FFImage image, String thumbnailAsBase64, boolean isPreservedCartImage) {
        Log.d("fujifilm.spa.sdk", String.format("Created a thumbnail for image at index %d", image.index));

        // Preserved-cart images are matched on the page by unique identifier, and all others by
        // their index. Locale.US keeps %d as ASCII digits.
        if (isPreservedCartImage) {
            String js = String.format(Locale.US, "fromAppGetThumbnailWithUniqueId('%s','%s')",
                    thumbnailAsBase64, image.getUniqueIdentifier());
            evaluateJavaScriptOnUIThread(js);
        } else {
            String js = String.format(Locale.US, "fromAppGetThumbnail('%s',%d)", thumbnailAsBase64, image.index);
            evaluateJavaScriptOnUIThread(js);
        }
    }

    private void finishActivityWithSDKStatus(FFSDKStatusCode errorCode) {
        finishActivityWithSDKStatus(errorCode, "");
    }

    private void finishActivityWithSDKStatus(FFSDKStatusCode errorCode, String extraMessage) {
        Log.d("fujifilm.spa.sdk", "finishActivityWithSDKStatus " + errorCode.toString() + " " + errorCode.getValue());
        // The page is told it is exiting before loading is stopped on the UI thread.
        if (webView != null) {
            evaluateJavaScriptOnUIThread("fromAppExiting()");
        }

        cancelAllAsyncTasks();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    webView.stopLoading();
                }
            }
        });

        //Exit Method and Exit Analytics event
        int exitMethod;

        // Exit method codes: 1 is Done (ORDER_COMPLETE not reached by back), 0 is Back, 2 is
        // Cancel.
        if (errorCode == FFSDKStatusCode.ORDER_COMPLETE && !mExitedWithBack) {
            mExitMethod = "Done Button";
            exitMethod = 1;
        } else {
            if (mExitedWithBack) {
                mExitMethod = "Back Button";
                exitMethod = 0;
            } else {
                mExitMethod = "Cancel Button";
                exitMethod = 2;
            }
        }

        // mExitMethod is always non-empty here, so this analytics event depends only on mExitPoint
        // having been set.
        if (!mExitPoint.isEmpty() && !mExitMethod.isEmpty()) {
            Intent cancelIntent = new Intent("com.elsadex.libs.spa.Analytics.Event");
            cancelIntent.putExtra("FUJI_ANALYTICS_EVENT", "ACTION_EXIT");
            cancelIntent.putExtra("EXTRA_NUMBER_OF_ITEMS_PURCHASED", mItemsPurchased);
            cancelIntent.putExtra("EXTRA_EXIT_POINT", mExitPoint);
            cancelIntent.putExtra("EXTRA_PROMO_CODE", mPromoCodeUsed);
            cancelIntent.putExtra("EXTRA_DELIVERY_TYPE", mDeliveryType);
            cancelIntent.putExtra("EXTRA_ENTRY_POINT", mEntryPoint);
            cancelIntent.putExtra("EXTRA_PICKUP_LOCATION", mPickupLocation);
            cancelIntent.putExtra("EXTRA_EXIT_METHOD", mExitMethod);
            cancelIntent.putExtra("EXTRA_ADDRESS_VALIDATION_ERRORS", mAddressValidationErrors);
            Log.d("fujifilm.spa.sdk", "Cancel Broadcast Sent");
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(cancelIntent);
        }

        mShouldCancelUpload = true;
        mDisableBackButton = false;
        dismissAllDialogsBut(null);

        Intent result = new Intent();
        result.putExtra("STATUS_CODE", errorCode.getValue());
        result.putExtra("STATUS_MESSAGE", FFSDKStatusCode.GetMessage(errorCode, this, extraMessage));
        // -1 means no promo error, and the extra is left out.
        if (promoError != -1) {
            result.putExtra("PROMO_ERROR", promoError);
        }
        result.putExtra("EXTRA_EXIT_METHOD", exitMethod);
        // The result code is always RESULT_CANCELED, even on ORDER_COMPLETE. Callers must read
        // STATUS_CODE.
        setResult(RESULT_CANCELED, result);

        Intent closedPhotoServiceIntent = new Intent("FUJIFILM_SPA_ACTION_CLOSED_PHOTO_SERVICE");
        closedPhotoServiceIntent.putExtra("STATUS_CODE", errorCode.getValue());
        closedPhotoServiceIntent.putExtra("STATUS_MESSAGE", FFSDKStatusCode.GetMessage(errorCode, this, extraMessage));
        closedPhotoServiceIntent.putExtra("EXTRA_EXIT_METHOD", exitMethod);

        // Without this, LocalBroadcastManager.getInstance would get a null context when the
        // activity closes before mContext was set.
        if (mContext == null) {
            mContext = this;
        }
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(closedPhotoServiceIntent);

        // finishAndRemoveTask exists only from LOLLIPOP onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAndRemoveTask();
        } else {
            finish();
        }
    }



}
