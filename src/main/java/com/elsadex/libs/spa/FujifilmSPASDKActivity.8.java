package com.elsadex.libs.spa;
import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.elsadex.libs.spa.listeners.AddMorePhotosListener;
import com.elsadex.libs.spa.listeners.BraintreeCheckoutListener;
import com.elsadex.libs.spa.listeners.ImageTrayDragListener;
import com.elsadex.libs.spa.listeners.SPAThumbnailTaskListener;
import com.elsadex.libs.spa.listeners.SPAUploadTaskListener;
import com.elsadex.libs.spa.models.FFImageUploadStatus;
import com.elsadex.libs.spa.models.FFUploadPhase;
import com.elsadex.libs.spa.models.FFUserInfo;
import com.elsadex.libs.spa.models.ImageRequest;
import com.elsadex.libs.spa.models.LocationFixFailReason;
import com.elsadex.libs.spa.utils.ContactPermissionHelper;
import com.elsadex.libs.spa.utils.SPAAdressHelper;
import com.elsadex.libs.spa.utils.SPAHelper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FujifilmSPASDKActivity extends AppCompatActivity implements SPAUploadTaskListener, SPAThumbnailTaskListener, ImageTrayDragListener, AddMorePhotosListener, BraintreeCheckoutListener, ToolbarManager.ToolbarManagerEventHandler {

    private List<FFImage> images = Collections.synchronizedList(new ArrayList<FFImage>());

    private boolean useBroadcastForPreview = false;

    private SPALogQueue    logQueue;
    private String         minLogLevel;

    private List<String>   mImagesToCheckout;
    private boolean        mIsUserCheckingOut;
    private String         orderId = "";
    private Context        mContext;

    private FFUploadPhase  mUploadsPhase;
    private Dialog         pleaseWaitDialog;
    private MaterialDialog mShowAlertDialog;
    private boolean        mShouldDisableWebview = false;

    private Timer          mLocationRequestTimeoutTimer;
    private LocationManager mLocationManager;
    private boolean        mGotLoctionResult;

    private String         mAddressType;
    private boolean        mShouldRetainAddressUserInfo;

    private RecyclerView   mRecyclerView;

    // While set, hi-res requests for images not yet available are queued instead of failing.
    private boolean mIsWaitingForPreservedCartImages = false;
    class HiResRequest {
        public String uid;
        public int apertureIndex;
        public String insetId;
    }
    private final ArrayList<HiResRequest> pendingCloudHiResRequests = new ArrayList<HiResRequest>();
    private final Object mCloudPreservedCartLock = new Object();
    private boolean mExitedWithBack = false;



    ///////// JAVASCRIPT INTERFACE ///////////////////

    public class WebAppInterface {

        @JavascriptInterface
        public void setImageTrayVisible(final boolean visible) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!visible) {
                        mRecyclerView.setVisibility(View.GONE);
                    } else {
                        mRecyclerView.setVisibility(View.VISIBLE);
                    }
                }
            });


        }

        @JavascriptInterface
        public void openAddressPicker(String addressType) {
            mAddressType = addressType;
            if(ContactPermissionHelper.hasContactPermission(FujifilmSPASDKActivity.this)) {
                new MaterialDialog.Builder(FujifilmSPASDKActivity.this)
                    .title(R.string.address_picker_title)
                    .items(R.array.address_picker_options)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                if(which == 1) {
                                    // Open contact list for the user to choose an address from.
                                    Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                                    contactPickerIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                                    startActivityForResult(contactPickerIntent, 2);
                                } else if(which == 0) {
                                    FFUserInfo info = SPAAdressHelper.getProfileInfo(FujifilmSPASDKActivity.this);
                                    sendUserInfo(info);

                                }

                            }

                    })
                    .show();
            } else {
                ContactPermissionHelper.requestContactPermission(FujifilmSPASDKActivity.this, getResources());
            }
        }

        @JavascriptInterface
        public void updateStatusBar(final String statusText, final boolean hideBackButton, final boolean hideCancelButton, final String cancelText) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FujifilmSPASDKActivity.this.updateStatusBar(statusText, hideBackButton, hideCancelButton, cancelText);
                }
            }) ;
        }

        @JavascriptInterface
        public void showHideProcessing(final boolean show, final String pageTitle, final boolean _isInitialPage, final boolean _shouldHideHeaderButtons) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FujifilmSPASDKActivity.this.showHideProcessing(show, pageTitle, _isInitialPage, _shouldHideHeaderButtons);
                }
            }) ;
        }

        @JavascriptInterface
        public void showHideTextProcessing(final boolean show, final String title, final String text) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FujifilmSPASDKActivity.this.showHideTextProcessing(show, title, text);
                }
            }) ;
        }

        @JavascriptInterface
        public void showHideProcessing2(final boolean show, final int _pageIndex, final String mediaSourceName, final String albumName) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (show && !isFinishing()) {
                        if (pleaseWaitDialog != null && !pleaseWaitDialog.isShowing()) {
                            pleaseWaitDialog.show();
                        }
                    } else {
                        if (pleaseWaitDialog != null && pleaseWaitDialog.isShowing()) {
                            pleaseWaitDialog.dismiss();
                        }
                    }
                }
            }) ;
        }

        /**
         * Shows an alert described by a JSON object with a "Message" and a "Buttons" array;
         * each button has a "Name" and the "Javascript" to run when it is pressed.
         * @param dialog the JSON description of the alert
         */
        @JavascriptInterface
        public void showAlert(final String dialog) throws JSONException {
            if (dialog.isEmpty()) {
                return;
            }

            JSONObject json = new JSONObject(dialog);
            JSONArray buttons = json.getJSONArray("Buttons");
            final String message  = json.getString("Message");
            if (buttons.length() > 0) {
                MaterialDialog.Builder builder = new MaterialDialog.Builder(FujifilmSPASDKActivity.this);
                mShouldDisableWebview = true;
                builder.dismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mShouldDisableWebview = false;
                    }
                });
                builder.content(message);

                for (int i = 0; i < buttons.length(); i++) {
                    JSONObject data = buttons.getJSONObject(i);
                    final String js = data.getString("Javascript");
                    switch (i) {
                        case 0:
                            builder.negativeText(data.getString("Name")) ;
                            builder.onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                    evaluateJavaScriptOnUIThread(js);
                                }
                            });
                            break;
                        case 1:
                            builder.positiveText(data.getString("Name")) ;
                            builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                    evaluateJavaScriptOnUIThread(js);
                                }
                            });
                            break;
                        case 2:
                            builder.neutralText(data.getString("Name")) ;
                            builder.onNeutral(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                    evaluateJavaScriptOnUIThread(js);
                                }
                            });
                            break;
                    }
                }
                if (mShowAlertDialog != null && mShowAlertDialog.isShowing()) {
                    mShowAlertDialog.dismiss();
                }
                mShowAlertDialog = builder.build();
                mShowAlertDialog.setCancelable(false);
                if(canShowDialog(mShowAlertDialog)) {
                    mShowAlertDialog.show() ;
                }
            }
        }

        @JavascriptInterface
        public void getHiResImageData(String uid, boolean isUniqueIdentifier) {
            getHiResImageData(uid, isUniqueIdentifier, 0);
        }

        @JavascriptInterface
        public void getHiResImageData(String uid, boolean isUniqueIdentifier, int apertureIndex) {
            getHiResImageData(uid, isUniqueIdentifier, apertureIndex, "");
        }

        @JavascriptInterface
        public void getHiResImageData(String uid, boolean isUniqueIdentifier, int apertureIndex, String insetID) {
            FFImage image = null;
            if (isUniqueIdentifier) {
                image = getFFImagebyID(uid);
            } else {
                int index = Integer.parseInt(uid);
                image = images.get(index);
            }

            if (image == null) {
                if (isUniqueIdentifier) {

                    synchronized (mCloudPreservedCartLock) {
                        if (mIsWaitingForPreservedCartImages) {
                            HiResRequest hrr = new HiResRequest();
                            hrr.uid = uid;
                            hrr.apertureIndex = apertureIndex;
                            hrr.insetId = insetID;
                            pendingCloudHiResRequests.add(hrr);
                            return;
                        }
                    }
                    String js = String.format(Locale.US, "fromAppImageNoLongerAvailableForUniqueIdentifier('%s')", escapeJsString(uid));
                    evaluateJavaScriptOnUIThread(js);


                } else {
                    handleError("Image is no longer available", "fatal", 0);
                }
                return;
            }

            String url = "";
            String js = String.format(Locale.US, "fromAppShowHideImageProcessing(%b, %d, %d)", true, image.index, apertureIndex);
            evaluateJavaScriptOnUIThread(js);

            if (image.imageUploadStatus == FFImageUploadStatus.FINISHED) {
                js = String.format(Locale.US, "fromAppGetHiResImageData('%s','%s','%s', %d, %d, %b, %d, '%s')",
                        escapeJsString(uid), escapeJsString(image.getmSPAUrl()), "", image.imageWidth, image.imageHeight,isUniqueIdentifier, apertureIndex, escapeJsString(insetID));
                evaluateJavaScriptOnUIThread(js);
            } else {

                if (useBroadcastForPreview) {
                    // Ask for the preview image through a local broadcast instead of generating it here.
                    PreviewRequestMetadata metadata = new PreviewRequestMetadata(uid, isUniqueIdentifier, apertureIndex, insetID);
                    final ImageRequest<PreviewRequestMetadata> request = new ImageRequest<>(image, 3, metadata);
                    Intent intent = new Intent("ACTION_GET_IMAGE");
                    intent.putExtra("EXTRA_IMAGE_REQUEST", request);
                    LocalBroadcastManager.getInstance(FujifilmSPASDKActivity.this).sendBroadcast(intent);
                } else {
                    String imagePath = image.getThumbnailUrl();
                    generateMidResImage(image, imagePath, uid, isUniqueIdentifier, apertureIndex, insetID);
                }
            }
        }

        private String escapeJsString(String value) {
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
                    case '<': sb.append("\\u003C"); break;
                    case '>': sb.append("\\u003E"); break;
                    case '\u2028': sb.append("\\u2028"); break;
                    case '\u2029': sb.append("\\u2029"); break;
                    default: sb.append(c);
                }
            }
            return sb.toString();
        }

        @JavascriptInterface
        public void handleError(String message, String errorLevel, int errorCode) {
            Log.e("fujifilm.spa.sdk", String.format("handleError\nerrorCode: " + "%d\nmessage: %s\nerrorLevel: %s", errorCode, message, errorLevel));
            putUpMessage(FFSDKStatusCode.values()[errorCode]);
        }

        @JavascriptInterface
        public void init() {
            startCreatingBase64Thumbnails();
        }

        // Reads optional settings from a JSON object before starting the thumbnails.
        @JavascriptInterface
        public void init(String initArgs) {
            JsonElement e = new JsonParser().parse(initArgs);
            if (e.isJsonObject()) {
                JsonObject lib = e.getAsJsonObject();
                if(lib.get("minLogLevel") != null) {
                    minLogLevel = lib.get("minLogLevel").getAsString();
                    if (logQueue != null) {
                        logQueue.setMinLogLevel(minLogLevel);
                    }
                }
                String logoUrl = null;
                String headerText = null;
                if(lib.get("customImagePickerHeaderLogo") != null) {
                    logoUrl = lib.get("customImagePickerHeaderLogo").getAsString();
                }
                if(lib.get("customImagePickerHeaderText") != null) {
                    headerText = lib.get("customImagePickerHeaderText").getAsString();
                }
                if(logoUrl != null || headerText != null) {
                    setCustomImagePickerLogo(logoUrl, headerText);
                }


            }
            startCreatingBase64Thumbnails();
        }

        @JavascriptInterface
        public void onCancel() {
            finishActivityWithSDKStatus(FFSDKStatusCode.USER_CANCELED);
        }

        @JavascriptInterface
        public void orderComplete(String o) {
            Log.d("fujifilm.spa.sdk", "orderComplete: "+ o);
            orderId = o;
        }

        @JavascriptInterface
        public void close() {
            mExitedWithBack = false;
            finishActivityWithSDKStatus(FFSDKStatusCode.ORDER_COMPLETE, orderId);
        }

        @JavascriptInterface
        public void checkOutWithImagesInCart(String images) {
            mIsUserCheckingOut = true;
            if(images.trim().length() == 0) {
                // User checked out with an empty list, so there is nothing to upload.
                mImagesToCheckout = new ArrayList<>();
            } else {
                mImagesToCheckout = Arrays.asList(images.split(",", -1));
            }
            if (mUploadsPhase != FFUploadPhase.COMPLETE) {
                prioritizeUpload();
            } else {
                onFinishedUploadingImagesInCart();
            }

        }

        @JavascriptInterface
        public void getGPSCoordinates() {
            Log.d("fujifilm.spa.sdk", "getGPSCoordinates");
            if(!SPAHelper.IsLocationEnabled(mContext)) {
                onGetLocationFail(LocationFixFailReason.SERVICES_DISABLED);
            } else if (ContextCompat.checkSelfPermission( FujifilmSPASDKActivity.this,
                    Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED) {
                // We don't have permission to get the user's location
                ActivityCompat.requestPermissions( FujifilmSPASDKActivity.this,
                        new String[] {  Manifest.permission.ACCESS_FINE_LOCATION }, 200 );
            }
            else {
                mLocationManager =  (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                Location location = mLocationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                if (location != null && location.getTime() > Calendar.getInstance().getTimeInMillis() - (2 * 60 * 1000)) {
                    String js = String.format("fromAppGetGPSCoordinates(%s, %s)", location.getLatitude(), location.getLongitude());
                    evaluateJavaScriptOnUIThread(js);
                } else {
                    mLocationRequestTimeoutTimer = new Timer();
                    mGotLoctionResult = false;
                    mLocationRequestTimeoutTimer.schedule(new locationRequestTimeoutTask(), 5000);
                    mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);
                    mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mLocationListener);
                    mLocationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, mLocationListener);
                }
            }
        }

        @JavascriptInterface
        public void saveData(String key, String value) {
            if(!mShouldRetainAddressUserInfo) {
                if (key.equals("FujifilmSPAShippingInfo") || key.equals("FujifilmSPABillingInfo")) {
                    return;
                }
            }
            String e_data;
            Security s = new Security(getApplicationContext());
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = preferences.edit();
            if(key.endsWith("FujifilmSPAPreferredStore")) {
                String preferredStoresString = preferences.getString("FujifilmSPAPreferredStore", "");
                preferredStoresString = s.decrypt(preferredStoresString);
                JsonObject preferredStores;
                if(TextUtils.isEmpty(preferredStoresString)) {
                    preferredStores = new JsonObject();
                } else {
                    preferredStores = new JsonParser().parse(preferredStoresString).getAsJsonObject();
                }
                String storeKey = key.replaceAll("FujifilmSPAPreferredStore", "");
                if(value.equals("")) {
                    preferredStores.remove(storeKey);
                    preferredStoresString = String.format(Locale.US, "%s", preferredStores);
                    preferredStoresString = s.encrypt(preferredStoresString);
                    editor.putString("FujifilmSPAPreferredStore", preferredStoresString);
                } else {
                    JsonObject preferredStore = new JsonParser().parse(value).getAsJsonObject();
                    if (preferredStore != null) {
                        if (preferredStores.has(storeKey)) {
                            preferredStores.remove(storeKey);
                        }
                        preferredStores.add(storeKey, preferredStore);
                        preferredStoresString = String.format(Locale.US, "%s", preferredStores);
                        preferredStoresString = s.encrypt(preferredStoresString);
                        editor.putString("FujifilmSPAPreferredStore", preferredStoresString);
                    }
                }
            } else {
                e_data = s.encrypt(value);
                editor.putString(key, e_data);
            }
            editor.apply();
        }
    }

    private final class locationRequestTimeoutTask extends TimerTask {
        @Override
        public void run() {
            Log.w("fujifilm.spa.sdk", "Location request timed out :(");
            if(!mGotLoctionResult) {
                onGetLocationFail(LocationFixFailReason.ERROR);
            }
            stopLocationListener();
            mLocationRequestTimeoutTimer.cancel();
            mLocationRequestTimeoutTimer.purge();
        }
    }

    private class PreviewRequestMetadata implements Serializable {

        private final String mUniqueIdentifier;
        private final boolean mIsUniqueIdentifier;
        private final int mApertureIndex;
        private final String mInsetID;

        PreviewRequestMetadata(String uniqueIdentifier, boolean isUniqueIdentifier, int apertureIndex, String insetID) {
            mUniqueIdentifier = uniqueIdentifier;
            mIsUniqueIdentifier = isUniqueIdentifier;
            mApertureIndex = apertureIndex;
            mInsetID = insetID;
        }

        String getUniqueIdentifier() {
            return mUniqueIdentifier;
        }

        boolean isUniqueIdentifier() {
            return mIsUniqueIdentifier;
        }

        int getApertureIndex() {
            return mApertureIndex;
        }

        String getInsetID() {
            return mInsetID;
        }
    }
}
