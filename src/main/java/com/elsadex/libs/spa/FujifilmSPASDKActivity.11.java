package com.elsadex.libs.spa;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.elsadex.libs.spa.listeners.AddMorePhotosListener;
import com.elsadex.libs.spa.listeners.BraintreeCheckoutListener;
import com.elsadex.libs.spa.listeners.ImageTrayDragListener;
import com.elsadex.libs.spa.listeners.SPAThumbnailTaskListener;
import com.elsadex.libs.spa.listeners.SPAUploadTaskListener;
import com.elsadex.libs.spa.models.PaymentType;
import com.elsadex.libs.spa.utils.ClassUtil;
import com.elsadex.libs.spa.utils.SPAHelper;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import org.json.JSONException;
import org.json.JSONObject;

public class FujifilmSPASDKActivity extends AppCompatActivity implements
        SPAUploadTaskListener, SPAThumbnailTaskListener, ImageTrayDragListener,
        AddMorePhotosListener, BraintreeCheckoutListener, ToolbarManager.ToolbarManagerEventHandler {

    private Context mContext;

    // region SPA Options
    private String apiKey;
    private String userID;
    private String launchLink;
    private String promoCode;
    // endregion

    private WebView webView;
    private int promoError = -1;
    private String mUserGroup = "";
    private int mTotalImageCount;
    private JsonObject sdkLaunchParamsJson = null;

    private Timer mWebViewLoadTimeoutTimer;
    private final Object mInitWaitLock = new Object();

    // region Values passed to the website on load
    private boolean mShouldShowAddMorePhotosButton;
    private boolean mShouldRetainAddressUserInfo;
    private String mInitialPage;
    private boolean mHasCartItems;
    private boolean mShowWelcomeScreen;
    private boolean mURLSRotated = false;
    private boolean mBase64sRotated = false;
    private boolean mShouldInitiateThumbnails;
    private JsonObject mStartupData;
    // endregion

    private PaymentType paymentType;
    private FFBrandingInfo brandingInfo = null;

    /**
     * This is set once, on the first page finish, and is not reset anywhere in this class.
     */
    private boolean webSiteDidFinishLoading = false;

    private ToolbarManager toolbarManager;

    /**
     * Keeps the first occurrence of each element in its original order, comparing with equals, so
     * [a, b, a, c] becomes [a, b, c]. The check is a linear contains per element, so the cost
     * grows with the square of the list size.
     */
    private static <T> ArrayList<T> removeDuplicates(ArrayList<T> list) {
        ArrayList<T> uniqueList = new ArrayList<>();
        for (T currentObject : list) {
            if (!uniqueList.contains(currentObject)) {
                uniqueList.add(currentObject);
            }
        }
        return uniqueList;
    }

    /**
     * WebViewClient that serves the bundled icon font, keeps non-http(s) links out of the WebView,
     * reports load errors and sends the initial data to the website once it has loaded.
     */
    private class SPAWebViewClient extends WebViewClient {

        private static final String FUJI_ICON_FILE_NAME = "FujiIcons";

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {

            WebResourceResponse superResponse = super.shouldInterceptRequest(view, req);
            WebResourceResponse response = superResponse;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { //api >= 21
                String url = req.getUrl().toString();
                if (url != null) {
                    if (url.contains(FUJI_ICON_FILE_NAME)) {
                        response = handleIconFileRequest(url);
                    }
                }
            }
            return response;
        }

        // used below api 21, where the WebResourceRequest variant is not available
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            WebResourceResponse superResponse = super.shouldInterceptRequest(view, url);
            WebResourceResponse response = superResponse;
            // On API 21 and later the request overload's super call reaches this method too, so
            // this version check keeps the icon file from being opened twice.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) { //api < 21
                if (url != null) {
                    if (url.contains(FUJI_ICON_FILE_NAME)) {
                        response = handleIconFileRequest(url);
                    }
                }
            }
            return response;
        }

        private WebResourceResponse handleIconFileRequest(String url) {
            String ext = MimeTypeMap.getFileExtensionFromUrl(url);
            // With a request for .../Icons/FujiIcons.woff, ext is "woff" and the asset path is
            // "Files/Fonts/FujiIcons.woff". The asset folder must hold one file per extension the
            // site asks for.
            String filePath = String.format("Files/Fonts/%s.%s", FUJI_ICON_FILE_NAME, ext);
            //"Files/Fonts/FujiIcons.ttf"
            WebResourceResponse response = null;
            AssetManager am = getAssets();
            try {
                InputStream is = am.open(filePath);
                response = new WebResourceResponse(
                        MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext), //"application/ttf"
                        "",
                        is);
            } catch (IOException ioe) {
                // fall back to no response when the file can't be opened
            }
            // A null response lets the WebView fetch the URL from the network as usual.
            return response;
        }

        /**
         * Only http and https URLs are loaded in the WebView; anything else is not handled by the
         * default action.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean overroad = false;
            // Returning true stops the WebView from loading the URL itself, so a URL such as
            // "mailto:" or "about:blank" is not opened here.
            if (!url.startsWith("http:") && !url.startsWith("https:")) {
                overroad = true;
            }
            return overroad;
        }

        @SuppressLint("Deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            onReceivedWebViewError(errorCode, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
            int errorCode = rerr.getErrorCode();
            String url = req.getUrl().toString();
            onReceivedWebViewError(errorCode, url);
        }

        private void onReceivedWebViewError(int errorCode, String failingUrl) {
            FFSDKStatusCode error;
            int ECONNRESET = -2;
            int EINVAL = -6;
            int REQUEST_TIMEOUT = 408;

            // Errors that allowSDKToFinish ignores show no message. Otherwise, being online with a
            // code outside the listed network codes is treated as fatal, and anything else is
            // reported as no internet.
            if (allowSDKToFinish(errorCode, failingUrl)) {
                if (SPAHelper.IsConnectedToInternet(FujifilmSPASDKActivity.this) &&
                        errorCode != REQUEST_TIMEOUT && errorCode != ECONNRESET &&
                        errorCode != EINVAL && errorCode != WebViewClient.ERROR_CONNECT &&
                        errorCode != WebViewClient.ERROR_UNKNOWN &&
                        errorCode != WebViewClient.ERROR_HOST_LOOKUP &&
                        errorCode != WebViewClient.ERROR_TIMEOUT) {

                    error = FFSDKStatusCode.FATAL_ERROR;
                } else {
                    error = FFSDKStatusCode.NO_INTERNET;
                }
                putUpMessage(error);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            // onPageFinished can fire more than once, so the timer cancel, the init payload and
            // the thumbnail send happen only on the first call.
            if (!webSiteDidFinishLoading) {
                // Cancelling the load timeout here stops it from firing once the site has loaded.
                // mWebViewLoadTimeoutTimer must already be set by the first page finish.
                mWebViewLoadTimeoutTimer.cancel();
                mWebViewLoadTimeoutTimer.purge();

                webSiteDidFinishLoading = true;

                //send initial data to website
                JsonObject initData = new JsonObject();
                initData.add("apiKey", new JsonPrimitive(apiKey));
                initData.add("imageCount", new JsonPrimitive(mTotalImageCount));
                initData.add("originatorUserID", new JsonPrimitive(userID));
                initData.add("promoCode", new JsonPrimitive(promoCode));
                initData.add("initialPage", new JsonPrimitive(mInitialPage));
                initData.add("shouldShowAddMorePhotosButton", new JsonPrimitive(mShouldShowAddMorePhotosButton));
                initData.add("sdkVersion", new JsonPrimitive("1.10.17"));

                initData.add("showWelcomePopup", new JsonPrimitive(mShowWelcomeScreen));

                initData.add("areURLsRotated", new JsonPrimitive(mURLSRotated));
                initData.add("areBase64sRotated", new JsonPrimitive(mBase64sRotated));
                initData.add("hasCartItems", new JsonPrimitive(mHasCartItems));
                initData.add("retainUserInfo", new JsonPrimitive(mShouldRetainAddressUserInfo));
                // Gson stores a null element as JSON null, so sdkLaunchParams is always present in
                // the payload, even when no launch params were given.
                initData.add("sdkLaunchParams", sdkLaunchParamsJson);

                // userGroup is sent only when it is non-empty, URL-encoded as UTF-8. If encoding
                // fails, an empty string is sent instead.
                if (mUserGroup != null && mUserGroup.length() > 0) {
                    try {
                        initData.add("userGroup", new JsonPrimitive(URLEncoder.encode(mUserGroup, "utf-8")));
                    } catch (Exception ee) {
                        Log.d("fujifilm.spa.sdk", "Failed to encode userGroup " + mUserGroup);
                        initData.add("userGroup", new JsonPrimitive(""));
                    }
                }

                // card scanning is supported when the card.io library is present
                initData.add("supportsCardScanning", new JsonPrimitive(ClassUtil.isClass("io.card.payment.CardIOActivity")));


                // extraData is left out of the payload entirely when there is no startup data.
                if (mStartupData != null) {
                    initData.add("extraData", mStartupData);
                }

                // launchLink is always sent. A null link makes URLEncoder.encode throw, which the
                // catch turns into an empty string.
                try {
                    initData.add("launchLink", new JsonPrimitive(URLEncoder.encode(launchLink, "utf-8")));
                } catch (Exception ee) {
                    Log.d("fujifilm.spa.sdk", "Failed to encode launch link " + launchLink);
                    initData.add("launchLink", new JsonPrimitive(""));
                }

                if (brandingInfo != null) {
                    initData.add("brandingInfo", brandingInfo.getJSONObject());
                }
                Log.d("fujifilm.spa.sdk", String.format("initData: %s", initData));

                // escape for embedding in a single-quoted JavaScript string
                String initJson = initData.toString().replace("\\", "\\\\").replace("'", "\\'");
                // Locale.US keeps the formatted call independent of the device locale.
                String js = String.format(Locale.US, "fromAppInit2('%s')", initJson);
                evaluateJavaScriptOnUIThread(js);

                // The flag is read while holding mInitWaitLock, so the check and the thumbnail
                // send are not interleaved with other code holding the same lock.
                synchronized (mInitWaitLock) {
                    //wait to initiate thumbnails until we know website is loaded
                    if (mShouldInitiateThumbnails) {
                        sendUserImagesToWebsite();
                    }
                }
            }
            // This runs on every page finish, and each call starts its own repeating redraw loop.
            forceWebViewRedraw();
        }

        /**
         * Periodically invalidates the WebView so its rendered content is redrawn,
         * for as long as the activity is not finishing.
         */
        private void forceWebViewRedraw() {
            final FujifilmSPASDKActivity activity = FujifilmSPASDKActivity.this;
            activity.webView.post(new Runnable() {
                public void run() {
                    activity.webView.invalidate();
                    // The loop stops re-posting once the activity is finishing. The check comes
                    // after invalidating, so one last invalidate still happens.
                    if (!isFinishing()) {
                        activity.webView.postDelayed(this, 1000);
                    }
                }
            });
        }

        /**
         * Network errors for analytics, log, catalog, fulfiller image and icon font URLs are
         * ignored; any other error may end the SDK.
         */
        private boolean allowSDKToFinish(int errorCode, String failingUrl) {
            String logsRegExp = "^https://(.*)photoprintsvc(.*)spa(.*)logs(.*)";

            String catalogRegExp = "^https://(.*)photoprintsvc(.*)spa(.*)catalogs(.*)assets(.*)";
            String catalogFulfillerRegExp = "^https://(.)*photoprintsvc(.)*spa(.)*catalogs(.)*fullfiller(.)*";
            String fulfillersRegExp = "^https://(.*)photoprintsvc(.*)/Images/fulfiller(.*)png(.*)";

            String fontRegExp = "^https://(.*)photoprintsvc(.*)/Icons/FujiIcons.ttf(.*)";
            String fontRegExp2 = "^https://(.*)photoprintsvc(.*)/Icons/FujiIcons.woff(.*)";
            int ECONNRESET = -2;
            int EINVAL = -6;
            int CONNECTION = WebViewClient.ERROR_CONNECT;
            int TIMEOUT = WebViewClient.ERROR_TIMEOUT;
            int UNKNOWN = WebViewClient.ERROR_UNKNOWN;
            boolean allow = true;

            // Only these network codes are candidates for ignoring. Any other error code allows
            // finishing, whatever the URL.
            if (errorCode == ECONNRESET ||
                    errorCode == EINVAL ||
                    errorCode == CONNECTION ||
                    errorCode == TIMEOUT ||
                    errorCode == UNKNOWN) {
                if (failingUrl.startsWith("https://www.google-analytics.com")) {
                    allow = false;
                } else if (failingUrl.matches(logsRegExp)) {
                    allow = false;
                } else if (failingUrl.matches(catalogRegExp)) {
                    allow = false;
                } else if (failingUrl.matches(catalogFulfillerRegExp)) {
                    allow = false;
                } else if (failingUrl.matches(fulfillersRegExp)) {
                    allow = false;
                } else if (failingUrl.matches(fontRegExp)) {
                    allow = false;
                } else if (failingUrl.matches(fontRegExp2)) {
                    allow = false;
                }
            }
            return allow;
        }
    }

    /**
     * Immutable holder; all four fields are set once in the constructor.
     */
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

    // injection for javascript interface (from browser) calls
    public class WebAppInterface {

        private View navigationOverlayView = null;

        /**
         * Stores the promo code error reported by the website.
         *
         * @param error
         */
        @JavascriptInterface
        public void invalidPromoCode(int error) {
            // This replaces the initial -1 with the code the website reports.
            promoError = error;
        }

        //the callback method to get credit card no
        @JavascriptInterface
        public void scanCreditCard() {
            // The result of this request arrives with request code 300, and the scan starts here
            // only when the camera permission is already granted.
            if (ContextCompat.checkSelfPermission(FujifilmSPASDKActivity.this,
                    Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(FujifilmSPASDKActivity.this,
                        new String[]{Manifest.permission.CAMERA},
                        300);
            } else {
                // Permission has already been granted - scan card
                FujifilmSPASDKActivity.this.showCardScanActivity();
            }
        }

        @JavascriptInterface
        public void getPaymentData(String data) throws JSONException {
            // An empty payload returns before the spinner is shown.
            if (data.isEmpty()) {
                return;
            }

            // Display a progress spinner while the payment is started
            showHideProcessing2(true, -1, null, null);

            // expected keys: "paymentMethod", "amount" and, for PayPal, "tkey"
            JSONObject recData = new JSONObject(data);

            // getString throws JSONException when a key is absent, and valueOf throws
            // IllegalArgumentException for a name with no matching constant. For example,
            // "paypalexpress" maps to PAYPALEXPRESS.
            paymentType = PaymentType.valueOf(recData.getString("paymentMethod").toUpperCase());
            if (paymentType == PaymentType.PAYPALEXPRESS) {
                String transactionAmount = recData.getString("amount");
                String tokenizedKey = recData.getString("tkey");
                // Both amount and tkey must be non-empty to start checkout. Every branch that does
                // not start a checkout hides the spinner again.
                if (!TextUtils.isEmpty(transactionAmount) && !TextUtils.isEmpty(tokenizedKey)) {
                    startPayPalExpressCheckout(transactionAmount, tokenizedKey);
                }else{
                    showHideProcessing2(false, -1, null, null);
                }
            } else if (paymentType == PaymentType.SQUARECREDITCARDECOM) {
                // Square checkout is attempted only when the Reader SDK class is present at
                // runtime.
                if (ClassUtil.isClass("com.squareup.sdk.reader.ReaderSdk")) {
                    String transactionAmount = recData.getString("amount");
                    startSquareCheckout(transactionAmount);
                } else {
                    Log.e("fujifilm.spa.sdk", "Attempted to checkout with Square, but Square SDK is missing");
                    showHideProcessing2(false, -1, null, null);

                }

            } else {
                showHideProcessing2(false, -1, null, null);
            }
        }

        @JavascriptInterface
        public void showNavigationBarOverlay(final int red, final int green, final int blue, final float opacity) {
            FujifilmSPASDKActivity activity = FujifilmSPASDKActivity.this;
            // JavaScript interface calls arrive off the UI thread, so all view work is posted to
            // it.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ViewGroup viewGroup = (ViewGroup) getWindow().getDecorView().getRootView();

                    //create overlay to sit on top of status and nav bars
                    if (navigationOverlayView == null) {
                        navigationOverlayView = new View(FujifilmSPASDKActivity.this);
                        // A clickable view consumes touches, so taps on the overlay do not reach
                        // the views beneath it.
                        navigationOverlayView.setClickable(true);
                        int height = getStatusBarHeight() + getActionBarHeight();
                        viewGroup.addView(navigationOverlayView, ViewGroup.LayoutParams.MATCH_PARENT, height);
                    }

                    int color = createARGBColor(red, green, blue, opacity);
                    navigationOverlayView.setBackgroundColor(color);
                }
            });
        }

        @JavascriptInterface
        public void hideNavigationBarOverlay() {
            FujifilmSPASDKActivity activity = FujifilmSPASDKActivity.this;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Hiding when no overlay is shown does nothing.
                    if (navigationOverlayView == null){
                        return;
                    }
                    ViewGroup viewGroup = (ViewGroup) getWindow().getDecorView().getRootView();
                    viewGroup.removeView(navigationOverlayView);
                    navigationOverlayView = null;
                }
            });
        }

        /*
            Broadcasts a custom image picker logo url and/or header text locally.
        */
        @JavascriptInterface
        public void setCustomImagePickerLogo(String imagePickerLogoURL, String imagePickerHeaderText) {
            // Only when both values are null is nothing sent. Otherwise only the non-null extras
            // are put on the intent.
            if (imagePickerLogoURL == null && imagePickerHeaderText == null) {
                return;
            }
            Intent intent = new Intent("ACTION_SET_CUSTOM_IMAGE_URL");

            if (imagePickerLogoURL != null)
                intent.putExtra("EXTRA_IMAGE_PICKER_LOGO_URL", imagePickerLogoURL);
            if (imagePickerHeaderText != null)
                intent.putExtra("EXTRA_IMAGE_PICKER_HEADER_TEXT", imagePickerHeaderText);

            // The broadcast is local, so it reaches only receivers registered within this app.
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }

        @JavascriptInterface
        public void setCustomStatusBarButtonsAndColors(final String buttonParams) {
            FujifilmSPASDKActivity activity = FujifilmSPASDKActivity.this;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    toolbarManager.updateFromJson(buttonParams);
                }
            });
        }

        @JavascriptInterface
        public void resetStatusBar(final boolean setDefaultButtons,
                                   final boolean setDefaultColors, final double animationDuration) {
            FujifilmSPASDKActivity activity = FujifilmSPASDKActivity.this;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    toolbarManager.resetButtons(setDefaultButtons, setDefaultColors, animationDuration);
                }
            });
        }

        @ColorInt
        private int createARGBColor(int red, int green, int blue, float opacity) {
            // opacity 0.5 gives floor(127.5) = 127. Any opacity above 1 clamps to 255 and any
            // below 0 clamps to 0.
            int alpha = (int) Math.floor(opacity * 255);
            red = normalizeColorChannelValue(red);
            green = normalizeColorChannelValue(green);
            blue = normalizeColorChannelValue(blue);
            alpha = normalizeColorChannelValue(alpha);

            // Clamping first keeps each channel within its 8 bits, so no channel spills into
            // another. For example, (255, 128, 0, 0.5) packs to 0x7FFF8000.
            int color = 0;
            color |= alpha << 24;
            color |= red << 16;
            color |= green << 8;
            color |= blue;
            return color;
        }

        /**
         * Ensures that the incoming color channel value is within the range [0, 255]
         */
        private int normalizeColorChannelValue(int value) {
            return Math.max(0, Math.min(value, 255));
        }

        private int getStatusBarHeight() {
            Rect rectangle = new Rect();
            Window window = getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
            // The top edge of the window's visible frame is used as the status bar height.
            return rectangle.top;
        }

        private int getActionBarHeight() {
            ActionBar actionBar = FujifilmSPASDKActivity.this.getSupportActionBar();
            if (actionBar == null){
                // Without a support action bar, the overlay covers only the status bar area.
                return 0;
            }
            int actionBarHeight = actionBar.getHeight();
            return actionBarHeight;
        }
    }
}
