package com.elsadex.libs.spa;
import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.elsadex.libs.spa.listeners.AddMorePhotosListener;
import com.elsadex.libs.spa.listeners.BraintreeCheckoutListener;
import com.elsadex.libs.spa.listeners.ImageTrayDragListener;
import com.elsadex.libs.spa.listeners.SPAThumbnailTaskListener;
import com.elsadex.libs.spa.listeners.SPAUploadTaskListener;
import com.elsadex.libs.spa.models.FFImageUploadStatus;
import com.elsadex.libs.spa.models.FFUploadPhase;
import com.elsadex.libs.spa.models.LocationFixFailReason;
import com.elsadex.libs.spa.utils.SPAHelper;
import com.elsadex.libs.spa.utils.SPAUploadTask;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity hosting the SPA web app: handles image uploads, JavaScript bridging,
 * permission results, location fixes and the processing and fatal-error dialogs.
 */
public class FujifilmSPASDKActivity extends AppCompatActivity implements SPAUploadTaskListener, SPAThumbnailTaskListener,
        ImageTrayDragListener, AddMorePhotosListener, BraintreeCheckoutListener, ToolbarManager.ToolbarManagerEventHandler {

    private String apiKey;
    /**
     * Single calls are synchronized by the wrapper, but iterating still needs the list's own lock.
     */
    private List<FFImage> images = Collections.synchronizedList(new ArrayList<>());
    private SPALogQueue logQueue;
    private List<String> mImagesToCheckout;
    private WebView webView;
    private boolean suppressExitDialogOnBack;
    private boolean mShouldDisableWebview = false;
    private String mAddressType;
    private Context mContext;
    private boolean isInitialPage = true;
    private boolean shouldHideHeaderButtons = false;
    private boolean mIsUserCheckingOut;
    private boolean mShouldCancelUpload;
    private FFUploadPhase mUploadsPhase;
    private boolean mIsShowingFatalErrorDialog;
    private int mTotalImageCount;

    private FujifilmSPA.SdkEnvironment mSdkEnvironment;
    private String mSPAFilePostEndpoint;

    private int mImageUploadCount = 0;

    private boolean webSiteDidFinishLoading = false;

    private Dialog pleaseWaitDialog;
    private Dialog progressDialogWithText;
    private MaterialDialog cancelDialog;
    private MaterialDialog fatalErrorDialog;
    private MaterialDialog mLocationServicesGPSOnlyDialog;
    private MaterialDialog mLocationServicesDisabledDialog;
    private MaterialDialog mLocationPermissionDeniedDialog;
    private MaterialDialog mLocationFixErrorDialog;
    private MaterialDialog mCameraPermissionDeniedDialog;

    private Timer mLocationRequestTimeoutTimer;
    private LocationManager mLocationManager;

    private boolean mGotLoctionResult;

    private ArrayList<SPAUploadTask> mUploadTasks;
    /**
     * In onSuccessUploadingImage, both upload lists, the prioritized map and the upload phase
     * change only while holding this lock.
     */
    private final Object mUploadQueueLock = new Object();
    private List<FFImage> mImagesToUpload, mImagesToUploadNext;

    private ToolbarManager toolbarManager;
    private boolean mExitedWithBack = false;

    @Override
    public void onErrorUploadingImage(final FFImage image) {

        image.uploadTryCount++;
        image.imageUploadStatus = FFImageUploadStatus.FAILED;
        // The first failure of an image retries automatically. A second failure of the same image
        // shows the fatal error dialog, which cancels all async tasks before it appears.
        if (image.uploadTryCount > 1) {
            final String unique = image.getUniqueIdentifier();
            Log.e("fujifilm.spa.sdk",String.format("Upload failed %d times for image: %s\nshow FATAL_ERROR dialog", image.uploadTryCount, unique));

            FFSDKStatusCode code = FFSDKStatusCode.FATAL_ERROR;
            if (mSdkEnvironment == FujifilmSPA.SdkEnvironment.Stage) {
                // Stage shows its own messages by resource id and never a status code. It shows a
                // generic server error when online and not timed out, and the no-connection text
                // otherwise.
                if (SPAHelper.IsConnectedToInternet(this) && image.imageUploadStatusCode != 408) {
                    //if we are in stage show a generic server error
                    putUpMessage(R.string.upload_failed_stage);
                } else {
                    //no connection or the upload timed out
                    putUpMessage(R.string.no_internet_upload_failure_stage);
                }
            } else {
                // Outside stage, a lost connection or a 408 timeout is reported as NO_INTERNET.
                // Any other failure stays FATAL_ERROR.
                if (!SPAHelper.IsConnectedToInternet(this) || image.imageUploadStatusCode == 408) {
                    code = FFSDKStatusCode.NO_INTERNET;
                }

                putUpMessage(code);
            }

        } else {
            //retry upload automatically
            if (image.imageUploadStatusCode == 408) {
                //socket timed out... give the system a few seconds to recover
                //and try the image upload again
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        SPAUploadTask uploadTask = new SPAUploadTask(apiKey, mSPAFilePostEndpoint, image, FujifilmSPASDKActivity.this, mContext, logQueue);
                        uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        mUploadTasks.add(uploadTask);
                    }
                }, 5000);
            } else {
                SPAUploadTask uploadTask = new SPAUploadTask(apiKey, mSPAFilePostEndpoint, image, this, mContext, logQueue);
                uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                mUploadTasks.add(uploadTask);
            }
        }

    }

    /**
     * Keyed by unique identifier. Insertion order decides which prioritized upload starts next.
     */
    private LinkedHashMap<String, FFImage> mPrioritizedImages;
    private String mLastUploadedImageID;

    /**
     * Reports the uploaded image to the web app and starts the next pending upload.
     *
     * @param image the image that finished uploading
     */
    @Override
    public void onSuccessUploadingImage(final FFImage image) {
        // After a cancel the count is not updated and no further upload is started, so the chain
        // of uploads ends with the tasks already running.
        if (mShouldCancelUpload) {
            Log.d("fujifilm.spa.sdk", String.format("Upload cancelled, uploaded %d out of %d images to SPA", mImageUploadCount, mTotalImageCount));
            return;
        }

        synchronized (mUploadQueueLock) {
            mImageUploadCount++;
            boolean uploadedItemFromList = mImagesToUpload.remove(image);
            boolean uploadedItemFromNextList = mImagesToUploadNext.remove(image);
            // An image found only in the next-batch list was not part of the current total, so the
            // total grows by one to match the count just incremented.
            if(uploadedItemFromNextList && !uploadedItemFromList){
                mTotalImageCount++;
            }

            FFImage cacheImage = mPrioritizedImages.remove(image.getUniqueIdentifier());
            if (uploadedItemFromList || uploadedItemFromNextList || cacheImage != null) {
                String js;
                // Images with a non-negative index are reported by position. All others are
                // reported by their unique identifier.
                if (image.index > -1) {
                    js = String.format(Locale.US, "fromAppGetUploadedImage(%d,'%s', %d, %d)", image.index, image.getmSPAUrl(), image.getImageWidth(), image.getImageHeight());
                } else {
                    js = String.format(Locale.US, "fromAppGetUploadedImageForUniqueIdentifier('%s', '%s', %d, %d)", image.getUniqueIdentifier(), image.getmSPAUrl(), image.getImageWidth(), image.getImageHeight());
                }
                evaluateJavaScriptOnUIThread(js);
            }

            // Checkout completes once every prioritized image has uploaded. The cart callback
            // clears mIsUserCheckingOut, so it runs once per checkout.
            if (mIsUserCheckingOut && mPrioritizedImages.isEmpty()) {
                onFinishedUploadingImagesInCart();
            }

            // Both the current list and the prioritized map must be empty before the next batch
            // starts or uploads are marked complete.
            if (mImagesToUpload.size() <= 0 && mPrioritizedImages.size() <= 0) {
                // Current batch is done; start the next one if there is one.
                if (mImagesToUploadNext.size() > 0) {
                    mUploadsPhase = FFUploadPhase.READY_FOR_NEXT_BATCH;
                    startNextBatchOfUploads();
                } else {
                    mUploadsPhase = FFUploadPhase.COMPLETE;
                }
            } else if (uploadedItemFromList || uploadedItemFromNextList || cacheImage != null) {

                SPAUploadTask task = null;
                // Prioritized images go first. While any remain, only they are started, and the
                // current batch resumes once the map is empty. Each success starts at most one new
                // upload, so the number running in parallel never grows here.
                if (mPrioritizedImages.isEmpty()) {
                    for (int i = 0; i < mImagesToUpload.size(); i++) {
                        FFImage img = mImagesToUpload.get(i);
                        if (img.imageUploadStatus == FFImageUploadStatus.NOT_STARTED) {
                            mLastUploadedImageID = img.getUniqueIdentifier();
                            task = new SPAUploadTask(apiKey, mSPAFilePostEndpoint, img, this, mContext, logQueue);
                            break;
                        }
                    }
                } else {
                    for (Map.Entry<String, FFImage> stringFFImageEntry : mPrioritizedImages.entrySet()) {
                        FFImage ffImage = stringFFImageEntry.getValue();
                        if (ffImage.imageUploadStatus == FFImageUploadStatus.NOT_STARTED) {
                            mLastUploadedImageID = ffImage.getUniqueIdentifier();
                            task = new SPAUploadTask(apiKey, mSPAFilePostEndpoint, mPrioritizedImages.get(mLastUploadedImageID), this, mContext, logQueue);
                            break;
                        }
                    }
                }
                if (task != null) {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

                mUploadTasks.add(task);
            }
        }
    }

    private void evaluateJavaScriptOnUIThread(String js) {
        // Backslashes are doubled so that string literals in the script keep them: a\b in a URL
        // reaches the JavaScript source as a\\b and evaluates back to a\b.
        final String encodedJs = js.replace("\\", "\\\\");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript(encodedJs, null);
                } else {
                    webView.loadUrl(String.format("javascript: %s", encodedJs));
                }
            }
        });

    }

    /**
     * Sends the web app the uploaded location of every image in the cart. A JSON failure for one
     * image shows the fatal error, but the remaining images are still sent.
     */
    private void onFinishedUploadingImagesInCart() {
        mIsUserCheckingOut = false;
        JSONArray cartImages = new JSONArray();
        // Each checkout entry is a decimal index into images. A non-numeric entry throws
        // NumberFormatException and an out-of-range one IndexOutOfBoundsException.
        for (String imageIndex : mImagesToCheckout) {
            FFImage img = images.get(Integer.parseInt(imageIndex));
            try {
                JSONObject cartImage = new JSONObject();
                cartImage.put("imageIndex", img.index);
                cartImage.put("resourceLocation", img.getmSPAUrl());
                cartImages.put(cartImage);
            } catch (JSONException ex) {
                ex.printStackTrace();
                Log.e("fujifilm.spa.sdk", "unable to format JSON for cart images");
                putUpMessage(FFSDKStatusCode.FATAL_ERROR);
            }
        }
        // The JSON array is passed inside single quotes, so the web app receives it as a string.
        String js = String.format(Locale.US, "fromAppGetImagesInCart('%s')", cartImages.toString());
        evaluateJavaScriptOnUIThread(js);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Request codes are 100 for the address picker, 200 for location and 300 for the card-scan
        // camera. An empty grantResults means the request was interrupted and counts as a denial.
        switch (requestCode) {
            case 100: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.webAppInterface.openAddressPicker(mAddressType);
                }
            }
            break;

            case 200: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.webAppInterface.getGPSCoordinates();

                } else {
                    //use shouldShowRequestPermissionRationale to know if we should
                    // 1. Show standard rationale message
                    // 2. Show popup message with instructions to turn on the permission in the app settings
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        onGetLocationFail(LocationFixFailReason.PERMISSION_DENIED);
                    } else {
                        onGetLocationFail(LocationFixFailReason.PERMISSION_DENIED_NEVER_ASK_AGAIN);
                    }
                }
            }
            break;

            case 300: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showCardScanActivity();
                } else {
                    boolean canAskAgain = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA);
                    onCameraAccessFail(canAskAgain);
                }
                break;
            }
            default:
                break;

        }
    }

    private void onCameraAccessFail(boolean canAskAgain) {
        // While the permission can still be requested, a denial shows nothing. The dialog appears
        // only once the system will no longer ask.
        if (canAskAgain) return;

        mCameraPermissionDeniedDialog.show();
    }

    /**
     * Returns one of the Settings.Secure location mode values, or -1 when the setting is missing,
     * which lies outside that range.
     */
    private int getLocationMode(Context context) {
        try {
            return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException exc) {
            exc.printStackTrace();
            return -1;
        }
    }

    private void onGetLocationFail(final LocationFixFailReason reason) {
        // Nothing is reported while the activity is inactive. Otherwise the web app is told of the
        // failure for every reason, including a plain denial that shows no dialog.
        if (isCurrentlyActive()) {
            String js = "fromAppGetGPSCoordinatesFailed()";
            evaluateJavaScriptOnUIThread(js);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {


                    switch (reason) {
                        case SERVICES_DISABLED:
                            mLocationServicesDisabledDialog.show();
                            break;
                        case PERMISSION_DENIED_NEVER_ASK_AGAIN:
                            mLocationPermissionDeniedDialog.show();
                            break;
                        case PERMISSION_DENIED:
                            //nothing to do
                            break;
                        case ERROR: {
                            mLocationFixErrorDialog.show();
                        }
                        break;
                        case GPS_ONLY: {
                            mLocationServicesGPSOnlyDialog.show();
                            break;
                        }
                        default: {
                            mLocationFixErrorDialog.show();
                            break;
                        }
                    }
                }
            });
        }
    }

    private void stopLocationListener() {
        // Updates are removed only while fine location is granted.
        int hasFineLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (hasFineLocation == PackageManager.PERMISSION_GRANTED) {
            mLocationManager.removeUpdates(mLocationListener);
        }
    }

    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {

            Log.d("fujifilm.spa.sdk", "onLocationChanged");
            if (location != null) {
                mGotLoctionResult = true;
                // %s prints doubles with Double.toString, which always uses a dot, so the
                // coordinates stay valid JavaScript numbers in any locale.
                String js = String.format("fromAppGetGPSCoordinates(%s, %s)", location.getLatitude(), location.getLongitude());
                evaluateJavaScriptOnUIThread(js);
            } else {
                onGetLocationFail(LocationFixFailReason.ERROR);
            }
            // A single result, even a null location, ends the request: the timeout timer is
            // cancelled and updates are removed.
            mLocationRequestTimeoutTimer.cancel();
            mLocationRequestTimeoutTimer.purge();
            stopLocationListener();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.d("fujifilm.spa.sdk", "onStatusChanged: " + provider);

        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.d("fujifilm.spa.sdk", "onProviderEnabled: " + provider);
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.d("fujifilm.spa.sdk", "onProviderDisable: " + provider);
        }
    };


    private String getProviderName(LocationManager locationManager) {

        Criteria criteria = new Criteria();
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setSpeedRequired(false);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(false);


        // Passing true limits the choice to enabled providers. The result is null when none is
        // available.
        return locationManager.getBestProvider(criteria, true);
    }

    private void showHideProcessing(boolean show, String pageTitle, boolean _isInitialPage, boolean _shouldHideHeaderButtons) {
        // never touch the UI while the fatal error dialog is up
        if (mIsShowingFatalErrorDialog || fatalErrorDialog.isShowing()) {
            return;
        }

        // Page state is stored first so the back handling in the text dialog sees the current
        // page.
        isInitialPage = _isInitialPage;
        shouldHideHeaderButtons = _shouldHideHeaderButtons;
        if (shouldHideHeaderButtons) {
            toolbarManager.hideNavigationButtons();
        } else {
            toolbarManager.showNavigationButtons();
        }

        // No dialog is shown while the activity is finishing, because its window could not attach.
        // Hiding is still allowed then.
        if (show && !isFinishing()) {
            if (pleaseWaitDialog != null && !pleaseWaitDialog.isShowing()) {
                pleaseWaitDialog.show();
            }
        } else if (pleaseWaitDialog != null && pleaseWaitDialog.isShowing()) {
            pleaseWaitDialog.dismiss();
        }
        // The title is updated whether the dialog is shown or hidden.
        toolbarManager.setTitleText(pageTitle);
    }

    private void showHideTextProcessing(boolean show, String title, String text) {
        if (mIsShowingFatalErrorDialog || fatalErrorDialog.isShowing()) {
            return;
        }

        if (show && !isFinishing()) {
            // Only one text dialog is shown at a time. While one is up, a new title and text are
            // ignored.
            if (progressDialogWithText != null && progressDialogWithText.isShowing()) {
                return;
            }
            progressDialogWithText = new MaterialDialog.Builder(this)
                    .title(title)
                    .content(text)
                    .progress(true, 0)
                    .progressIndeterminateStyle(true)
                    .dismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            // Dismissing the dialog by any path re-enables the web view.
                            mShouldDisableWebview = false;
                        }
                    })
                    .build();
            progressDialogWithText.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK: {
                            // Back on the initial page exits. It finishes at once with
                            // USER_CANCELED when the exit dialog is suppressed, and goes through
                            // the cancel dialog otherwise. On later pages the web app handles
                            // going back.
                            if (isInitialPage) {
                                mExitedWithBack = true;
                                if (canShowDialog(cancelDialog)) {
                                    if (suppressExitDialogOnBack) {
                                        finishActivityWithSDKStatus(FFSDKStatusCode.USER_CANCELED);
                                        break;
                                    }
                                    cancelDialog.show();
                                }
                                break;
                            }
                            String js = "fromAppGoBack()";
                            evaluateJavaScriptOnUIThread(js);
                            break;
                        }
                        default:
                            break;
                    }
                    // Returning false leaves the key to the dialog, but setCancelable(false) below
                    // keeps back from dismissing it.
                    return false;
                }
            });
            progressDialogWithText.setCancelable(false);
            // Other dialogs are closed first so this one is alone on screen.
            dismissAllDialogsBut(progressDialogWithText);
            progressDialogWithText.show();
        } else if (progressDialogWithText != null && progressDialogWithText.isShowing()) {
            progressDialogWithText.dismiss();
        }
    }

    private void updateStatusBar(String text, boolean hideHeaderBack, boolean hideCancelButton, String cancelButtonText) {
        toolbarManager.setTitleText(text);
        if (hideHeaderBack) {
            toolbarManager.hideLeftButton();
        } else {
            toolbarManager.showLeftButton();
        }
        if (hideCancelButton) {
            toolbarManager.hideRightButton();
        } else {
            toolbarManager.showRightButton();
        }
    }

    private void putUpMessage(FFSDKStatusCode statusCode) {
        int messageId = -1;
        switch (statusCode) {
            case NO_INTERNET:
                messageId = R.string.no_internet_upload_failure;
                // The positive button switches to the exit text and keeps it for later showings of
                // the same dialog.
                fatalErrorDialog.setActionButton(DialogAction.POSITIVE, R.string.exit_shop_txt);
                break;
            case INVALID_API_KEY:
                // An invalid key closes the activity at once and shows no dialog.
                finishActivityWithSDKStatus(FFSDKStatusCode.INVALID_API_KEY);
                return;
            case SERVER_UNAVAILABLE:
                messageId = R.string.server_failed;
                break;
            // Other codes leave messageId at -1, so the dialog keeps its current content.
            default:
                break;
        }
        putUpMessage(messageId);
    }

    private void putUpMessage(final int messageId) {
        // detach the web app so it can't interact with the activity any further
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The web view is detached on every call, even when the dialog is already up. A
                // blank page replaces the initial page only if that page never finished loading.
                if (webView != null) {
                    webView.stopLoading();
                    webView.removeJavascriptInterface("Android");
                    webView.setWebChromeClient(null);
                    webView.setWebViewClient(null);
                    if (!webSiteDidFinishLoading && isInitialPage) {
                        webView.loadUrl("about:blank");
                    }
                }
            }
        });

        if (fatalErrorDialog != null && !fatalErrorDialog.isShowing() && !mIsShowingFatalErrorDialog) {
            // The flag is set before the show is posted to the UI thread, so calls arriving in
            // between do not queue a second dialog. It stays set even when the activity was
            // finishing and nothing was shown, which keeps both processing dialogs blocked.
            mIsShowingFatalErrorDialog = true;
            if (messageId != -1) {
                fatalErrorDialog.setContent(messageId);
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        cancelAllAsyncTasks();
                        fatalErrorDialog.show();
                    }
                }
            });
        }
    }

    private final WebAppInterface webAppInterface = new WebAppInterface();
}
