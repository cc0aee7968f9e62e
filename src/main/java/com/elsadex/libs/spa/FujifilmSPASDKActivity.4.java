package com.elsadex.libs.spa;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.elsadex.libs.spa.listeners.AddMorePhotosListener;
import com.elsadex.libs.spa.listeners.BraintreeCheckoutListener;
import com.elsadex.libs.spa.listeners.DragEventListener;
import com.elsadex.libs.spa.listeners.ImageTrayDragListener;
import com.elsadex.libs.spa.listeners.SPAThumbnailTaskListener;
import com.elsadex.libs.spa.listeners.SPAUploadTaskListener;
import com.elsadex.libs.spa.models.FFUserInfo;
import com.elsadex.libs.spa.utils.SPAAdressHelper;
import com.elsadex.libs.spa.utils.SPAUploadTask;
import com.elsadex.libs.spa.utils.ThumbnailGenerationQueue;
import io.card.payment.CreditCard;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;

/**
 * Hosts the shop's WebView and answers its callbacks (uploads, thumbnails, tray drags, add-photos,
 * checkout, toolbar). Every way out goes through finishActivityWithSDKStatus, so the host app
 * always receives a status code.
 */
public class FujifilmSPASDKActivity extends AppCompatActivity
        implements
        SPAUploadTaskListener,
        SPAThumbnailTaskListener,
        ImageTrayDragListener,
        AddMorePhotosListener,
        BraintreeCheckoutListener,
        ToolbarManager.ToolbarManagerEventHandler {

    private NetworkStateReceiver receiver;

    private WebView webView;

    /**
     * The dismiss listeners set in initDialogs reset this to false.
     */
    private boolean mShouldDisableWebview = false;

    private ThumbnailGenerationQueue mThumbnailQueue;

    private boolean isInitialPage = true;

    private boolean webSiteDidFinishLoading = false;

    private Dialog pleaseWaitDialog;

    private MaterialDialog cancelDialog;

    private MaterialDialog lostConnectionDialog;

    private MaterialDialog fatalErrorDialog;

    private boolean mIsShowingFatalErrorDialog;

    private MaterialDialog mLocationServicesGPSOnlyDialog;

    private MaterialDialog mLocationServicesDisabledDialog;

    private MaterialDialog mLocationPermissionDeniedDialog;

    private MaterialDialog mLocationFixErrorDialog;

    private MaterialDialog mStoragePermissionDeniedDialog;

    private MaterialDialog mCameraPermissionDeniedDialog;

    private ArrayList<SPAUploadTask> mUploadTasks;

    private boolean mExitedWithBack = false;

    /**
     * Static, so it is shared by every instance of this activity, unlike mActivityActive. Both are
     * cleared in onDestroy.
     */
    private static boolean mActive = false;

    private boolean mActivityActive = false;

    private boolean mIsPaused = false;

    /**
     * Set instead of opening the picker right away. onResume shows the picker with
     * mImagePickerImageIndices and then clears both fields.
     */
    private boolean mShouldShowImagePickerOnResume = false;

    private String mImagePickerImageIndices = null;

    private boolean suppressExitDialogOnBack;

    private boolean useBroadcastForThumbnail;

    private boolean useBroadcastForPreview;

    private FFBrandingInfo brandingInfo = null;

    private boolean mDisableBackButton;

    private Timer mLocationRequestTimeoutTimer;

    private LocationManager mLocationManager;

    private DragEventListener mDragListener;

    private ToolbarManager toolbarManager;

    /**
     * Forwards ACTION_DATA_RESPONSE to onNewIntent so it takes the same path as a new Intent. Null
     * and other actions are ignored. Unregistered in onDestroy.
     */
    private final BroadcastReceiver mAdditionalDataResponseBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action != null) {
                switch (action) {
                    case "ACTION_DATA_RESPONSE":
                        onNewIntent(intent);
                        break;
                }
            }
        }
    };

    /**
     * Each dialog is built only while its field is null, so repeated calls keep the existing
     * instances. None can be cancelled by back or an outside touch; only their buttons or code
     * close them.
     */
    private void initDialogs() {
        if (cancelDialog == null) {
            MaterialDialog.Builder doubleDialogBuilder = new MaterialDialog.Builder(this);
            doubleDialogBuilder.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    finishActivityWithSDKStatus(FFSDKStatusCode.USER_CANCELED);
                }
            });
            doubleDialogBuilder.negativeText(R.string.no_txt);
            doubleDialogBuilder.positiveText(R.string.yes_txt);
            doubleDialogBuilder.dismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mShouldDisableWebview = false;
                }
            });
            cancelDialog = doubleDialogBuilder.content(R.string.are_you_sure_txt).build();
            // The user must choose yes or no. Yes ends the SDK with USER_CANCELED.
            cancelDialog.setCancelable(false);
        }
        if (pleaseWaitDialog == null) {
            pleaseWaitDialog = new MaterialDialog.Builder(this)
                    .content(R.string.wait_msg)
                    .dismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            mShouldDisableWebview = false;
                        }
                    })
                    .progress(true, 0).progressIndeterminateStyle(true).build();
            pleaseWaitDialog.setCancelable(false);
            // Handles back while the wait dialog is up. On the initial page this means leaving the
            // shop. Elsewhere, back navigation is handed to the page through fromAppGoBack()
            // rather than WebView.goBack().
            pleaseWaitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode,
                                     KeyEvent event) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            if (isInitialPage) {
                                mExitedWithBack = true;
                                // Exit happens only when canShowDialog allows it, even when
                                // suppressExitDialogOnBack skips the confirmation itself.
                                if (canShowDialog(cancelDialog)) {
                                    if (suppressExitDialogOnBack) {
                                        finishActivityWithSDKStatus(FFSDKStatusCode.USER_CANCELED);
                                    } else {
                                        cancelDialog.show();
                                    }
                                }
                            } else {
                                // The title must equal "Checkout" exactly (case-sensitive).
                                // Returning false leaves the key to the dialog, which is not
                                // cancelable, so back does nothing here.
                                if (mDisableBackButton && toolbarManager.getTitleText().equals("Checkout")) {
                                    return false;
                                }else if (!mDisableBackButton && webView.canGoBack()) {
                                    evaluateJavaScriptOnUIThread("fromAppGoBack()");
                                    // Consumes the key so the dialog does not handle back a second
                                    // time.
                                    return true;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    return false;
                }
            });

        }

        if (lostConnectionDialog == null) {
            MaterialDialog.Builder lostConnectionBuilder = new MaterialDialog.Builder(this);
            // Pressing "exit shop" does not dismiss this dialog. It stays up until
            // NetworkStateReceiver sees a connection again or the activity finishes.
            lostConnectionBuilder.autoDismiss(false);
            lostConnectionBuilder.dismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mShouldDisableWebview = false;
                }
            });
            lostConnectionBuilder.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    finishActivityWithSDKStatus(FFSDKStatusCode.USER_CANCELED);
                }
            });
            lostConnectionBuilder.positiveText(R.string.exit_shop_txt);
            lostConnectionBuilder.cancelable(false);
            lostConnectionBuilder.progress(true, 0).progressIndeterminateStyle(true);
            lostConnectionDialog = lostConnectionBuilder.content(R.string.no_internet_error_msg).build();
        }

        if (fatalErrorDialog == null) {
            MaterialDialog.Builder fatalBuilder = new MaterialDialog.Builder(this);
            fatalBuilder.positiveText(android.R.string.ok);
            fatalBuilder.cancelable(false);
            fatalBuilder.dismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mShouldDisableWebview = false;
                }
            });
            fatalBuilder.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    finishActivityWithSDKStatus(FFSDKStatusCode.FATAL_ERROR);
                }
            });
            fatalErrorDialog = fatalBuilder.content(R.string.handle_fatal_error).build();
            // Starts false and is cleared again on every dismiss of the fatal dialog.
            mIsShowingFatalErrorDialog = false;

            // While the fatal dialog is showing, every other dialog is dismissed, so it is the
            // only one on screen.
            fatalErrorDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    dismissAllDialogsBut(fatalErrorDialog);
                }
            });
            fatalErrorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mIsShowingFatalErrorDialog = false;
                }
            });
        }

        if (mLocationServicesGPSOnlyDialog == null) {
            MaterialDialog.Builder locationServicesGPSOnlyBuilder = new MaterialDialog.Builder(this);
            locationServicesGPSOnlyBuilder.positiveText(android.R.string.ok);
            locationServicesGPSOnlyBuilder.negativeText(android.R.string.cancel);
            locationServicesGPSOnlyBuilder.cancelable(false);
            locationServicesGPSOnlyBuilder.dismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mShouldDisableWebview = false;
                }
            });
            // Opens the location settings screen. If no activity handles that Intent, the dialog
            // is simply dismissed.
            locationServicesGPSOnlyBuilder.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    try {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    } catch (ActivityNotFoundException anf) {
                        dialog.dismiss();
                    }
                }
            });
            mLocationServicesGPSOnlyDialog = locationServicesGPSOnlyBuilder
                    .content(R.string.location_services_gps_msg).build();
        }

        if (mLocationServicesDisabledDialog == null) {
            MaterialDialog.Builder locationServicesDisabledBuilder =
                    new MaterialDialog.Builder(this);
            locationServicesDisabledBuilder.positiveText(android.R.string.ok);
            locationServicesDisabledBuilder.negativeText(android.R.string.cancel);
            locationServicesDisabledBuilder.cancelable(false);
            locationServicesDisabledBuilder.dismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mShouldDisableWebview = false;
                }
            });
            locationServicesDisabledBuilder.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    try {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    } catch (ActivityNotFoundException anfe) {
                        dialog.dismiss();
                    }
                }
            });
            mLocationServicesDisabledDialog = locationServicesDisabledBuilder
                    .content(R.string.location_services_disabled_msg).build();
        }

        if (mLocationPermissionDeniedDialog == null) {
            MaterialDialog.Builder locationPermissionDeniedBuilder =
                    new MaterialDialog.Builder(this);
            locationPermissionDeniedBuilder.positiveText(android.R.string.ok);
            locationPermissionDeniedBuilder.negativeText(android.R.string.cancel);
            locationPermissionDeniedBuilder.cancelable(false);
            locationPermissionDeniedBuilder.dismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mShouldDisableWebview = false;
                }
            });
            locationPermissionDeniedBuilder.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // Builds "package:" + getPackageName(), which points the app-details
                        // settings screen at this app.
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    } catch (ActivityNotFoundException anfe) {
                        dialog.dismiss();
                    }
                }
            });
            mLocationPermissionDeniedDialog = locationPermissionDeniedBuilder
                    .content(R.string.location_permission_denied_msg).build();
        }

        if (mLocationFixErrorDialog == null) {
            MaterialDialog.Builder locationFixErrorBuilder = new MaterialDialog.Builder(this);
            locationFixErrorBuilder.positiveText(android.R.string.ok);
            locationFixErrorBuilder.cancelable(false);
            locationFixErrorBuilder.dismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mShouldDisableWebview = false;
                }
            });
            locationFixErrorBuilder.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    dialog.dismiss();
                }
            });
            mLocationFixErrorDialog = locationFixErrorBuilder
                    .content(R.string.location_fix_error_msg).build();
        }

        if (mStoragePermissionDeniedDialog == null) {
            MaterialDialog.Builder storagePermissionDeniedBuilder =
                    new MaterialDialog.Builder(this);
            storagePermissionDeniedBuilder.positiveText(android.R.string.ok);
            storagePermissionDeniedBuilder.cancelable(false);
            storagePermissionDeniedBuilder.dismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mShouldDisableWebview = false;
                }
            });
            // A storage denial ends the SDK with FATAL_ERROR, whereas the camera denial below only
            // dismisses its dialog.
            storagePermissionDeniedBuilder.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    finishActivityWithSDKStatus(FFSDKStatusCode.FATAL_ERROR);
                }
            });
            mStoragePermissionDeniedDialog = storagePermissionDeniedBuilder
                    .content(R.string.storage_permission_denied_msg).build();
        }

        if (mCameraPermissionDeniedDialog == null) {
            MaterialDialog.Builder cameraPermissionDeniedBuilder =
                    new MaterialDialog.Builder(this);
            cameraPermissionDeniedBuilder.positiveText(android.R.string.ok);
            cameraPermissionDeniedBuilder.cancelable(false);
            cameraPermissionDeniedBuilder.dismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mShouldDisableWebview = false;
                }
            });
            cameraPermissionDeniedBuilder.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    dialog.dismiss();
                }
            });
            mCameraPermissionDeniedDialog = cameraPermissionDeniedBuilder
                    .content(R.string.camera_permission_denied_msg).build();
        }
    }

    /**
     * brandingInfo must be set before this runs. A font resource id of -1 means no custom font, so
     * the toolbar keeps its default typeface.
     */
    private void initToolbar() {
        //Proceed with initialization of the Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.fujifilm_sdk_toolbar);
        if (brandingInfo.getFontResourceId() != -1) {
            final Typeface customFont = ResourcesCompat.getFont(this, brandingInfo.getFontResourceId());
            toolbarManager = new ToolbarManager(toolbar, this, customFont);
        } else {
            toolbarManager = new ToolbarManager(toolbar, this);
        }
        toolbarManager.setup(this, brandingInfo.titleCentered);
    }


    /**
     * Shows the lost-connection dialog when there is no connected network and dismisses it on
     * reconnect. A null active network counts as disconnected. The dialog is not shown over the
     * fatal error dialog. Registered in onResume and unregistered in onPause, so changes made
     * while paused are not observed.
     */
    public class NetworkStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            Log.d("fujifilm.spa.sdk", "Network connectivity change");
            ConnectivityManager connectivityManager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo ni = connectivityManager.getActiveNetworkInfo();

            if (ni != null) {
                Log.d("fujifilm.spa.sdk", "Network State:" + ni.getState());
            }
            if (ni != null && ni.isConnected()) {

                if (lostConnectionDialog != null && lostConnectionDialog.isShowing()) {
                    lostConnectionDialog.dismiss();
                }
            } else {
                if (lostConnectionDialog != null && !lostConnectionDialog.isShowing()
                        && fatalErrorDialog != null && !fatalErrorDialog.isShowing()) {
                    lostConnectionDialog.show();
                }
            }
        }
    }

    /**
     * Releases the JS bridge, the location timer and listener, receivers, the thumbnail queue,
     * running uploads and dialogs. ACTION_SDK_STOPPED is broadcast last, so listeners hear it only
     * after this cleanup.
     */
    @Override
    protected void onDestroy() {
        mActive = false;
        mActivityActive = false;

        Log.d("fujifilm.spa.sdk", "onDestroy");
        if (webView != null) {
            webView.removeJavascriptInterface("Android");
        }
        if (mLocationRequestTimeoutTimer != null) {
            mLocationRequestTimeoutTimer.cancel();
            // purge() drops the cancelled tasks from the timer's queue.
            mLocationRequestTimeoutTimer.purge();
        }
        if (mLocationManager != null && mLocationListener != null) {
            stopLocationListener();
        }
        // The thumbnail receiver is unregistered only when one of the broadcast flags is set.
        if (useBroadcastForThumbnail || useBroadcastForPreview) {
            LocalBroadcastManager.getInstance(this)
                    .unregisterReceiver(mThumbnailBroadcastReceiver);
        }
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(mImagePickerBroadcastReceiver);
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(mAdditionalDataResponseBroadcastReceiver);
        if (mThumbnailQueue != null) {
            mThumbnailQueue.destroy();
            mThumbnailQueue = null;
        }
        cancelAllAsyncTasks();
        dismissAllDialogsBut(null);
        Log.d("fujifilm.spa.sdk", "sending broadcast");
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ACTION_SDK_STOPPED"));
        super.onDestroy();
    }

    /**
     * Only tasks in RUNNING state are cancelled, and cancel(true) interrupts their threads.
     * PENDING and FINISHED tasks are left alone. A null list and null entries are skipped.
     */
    private void cancelAllAsyncTasks() {
        if (mUploadTasks == null) {
            return;
        }
        for (SPAUploadTask uploadTask : mUploadTasks) {
            if (uploadTask != null && uploadTask.getStatus() == AsyncTask.Status.RUNNING) {
                uploadTask.cancel(true);
            }
        }
    }

    @Override
    protected void onPause() {
        mIsPaused = true;
        try {
            // unregisterReceiver throws if the receiver is not registered, for example when
            // onResume never registered it. The exception is swallowed so onPause always reaches
            // super.onPause().
            unregisterReceiver(receiver);
        } catch (Exception e) {

        }
        if (webView != null) {
            // The drag listener is detached while paused and reattached in onResume.
            webView.setOnDragListener(null);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        mIsPaused = false;
        // An image picker request that was deferred is shown once on resume. The flag is cleared
        // before the call and the indices are cleared after it.
        if (mShouldShowImagePickerOnResume) {
            mShouldShowImagePickerOnResume = false;
            showImagePickerForImages(mImagePickerImageIndices);
            mImagePickerImageIndices = null;
        }
        super.onResume();
        // Pairs with the unregister in onPause, so connectivity is watched only while resumed.
        registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        if (webView != null) {
            webView.setOnDragListener(mDragListener);
        }
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        // The result's last path segment is used as the contact id passed to SPAAdressHelper.
        if (reqCode == 2) {
            Log.d("fujifilm.spa.sdk", "We got contacts");
            if (resultCode == RESULT_OK) {
                Uri contactData = data.getData();
                String id = contactData.getLastPathSegment();

                FFUserInfo info = SPAAdressHelper.getContactInfo(id, this);

                sendUserInfo(info);
            }
        }

        // Result of the card.io credit card scan
        if (reqCode == 12398) {
            // A cancelled scan can return no data Intent, so there is nothing to send.
            if (data == null) {
                return;
            }
            if (data.hasExtra("io.card.payment.scanResult")) {
                CreditCard scanResult = data.getParcelableExtra("io.card.payment.scanResult");

                // Locale.US keeps the %d fields in ASCII digits whatever the device locale is. For
                // example, expiry month 7 is always written as "7", so the page's script can parse
                // it.
                evaluateJavaScriptOnUIThread(String.format(Locale.US, "fromAppCreditCardDetails('%s', %d, %d, %s)",
                        scanResult.cardNumber, scanResult.expiryMonth,
                        scanResult.expiryYear, scanResult.cvv));
            }
        }
    }

    /**
     * After recreation the session is never resumed. The WebView is hidden and the activity ends
     * with FATAL_ERROR either way, either through the storage dialog's OK button or directly
     * below.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (webView != null) {
            webView.setVisibility(View.GONE);
        }

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
                // Relies on initDialogs having already built this dialog.
                mStoragePermissionDeniedDialog.show();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // cleanup webview and client
                    if (webView != null) {
                        webView.stopLoading();
                        webView.removeJavascriptInterface("Android");
                        webView.setWebChromeClient(null);
                        webView.setWebViewClient(null);
                        // about:blank is loaded only when the first page never finished loading.
                        if (!webSiteDidFinishLoading && isInitialPage) {
                            webView.loadUrl("about:blank");
                        }
                    }

                    cancelAllAsyncTasks();

                    // Uploads are cancelled before finishing, so no task keeps running after the
                    // status is reported.
                    finishActivityWithSDKStatus(FFSDKStatusCode.FATAL_ERROR);
                }
            });
        }
    }

}
