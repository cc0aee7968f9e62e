package com.elsadex.libs.spa;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.example.ffimagepicker.FFAlbumsViewActivity;
import com.example.ffimagepicker.models.ImageSource;
import com.elsadex.libs.spa.handlers.BraintreeCheckoutHandler;
import com.elsadex.libs.spa.handlers.PayPalCheckoutHandler;
import com.elsadex.libs.spa.listeners.AddMorePhotosListener;
import com.elsadex.libs.spa.listeners.BraintreeCheckoutListener;
import com.elsadex.libs.spa.listeners.ImageTrayDragListener;
import com.elsadex.libs.spa.listeners.SPAThumbnailTaskListener;
import com.elsadex.libs.spa.listeners.SPAUploadTaskListener;
import com.elsadex.libs.spa.models.BraintreeStatus;
import com.elsadex.libs.spa.models.FFUserInfo;
import com.elsadex.libs.spa.models.PaymentType;
import com.elsadex.libs.spa.utils.SPAHelper;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.squareup.sdk.reader.ReaderSdk;
import com.squareup.sdk.reader.checkout.CheckoutActivityCallback;
import com.squareup.sdk.reader.checkout.CheckoutErrorCode;
import com.squareup.sdk.reader.checkout.CheckoutManager;
import com.squareup.sdk.reader.checkout.CheckoutParameters;
import com.squareup.sdk.reader.checkout.CheckoutResult;
import com.squareup.sdk.reader.checkout.CurrencyCode;
import com.squareup.sdk.reader.checkout.Money;
import com.squareup.sdk.reader.core.CallbackReference;
import com.squareup.sdk.reader.core.Result;
import com.squareup.sdk.reader.core.ResultError;

import io.card.payment.CardIOActivity;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FujifilmSPASDKActivity extends AppCompatActivity implements SPAUploadTaskListener, SPAThumbnailTaskListener, ImageTrayDragListener, AddMorePhotosListener, BraintreeCheckoutListener, ToolbarManager.ToolbarManagerEventHandler {

    public class WebAppInterface {
        private View navigationOverlayView = null;

        @JavascriptInterface
        public void fromWebsiteSetApertureBounds(float x, float y, float w, float h) {
            // Lets the page call with four arguments; the inset ID is then empty.
            fromWebsiteSetApertureBounds(x, y, w, h, "");
        }

        @JavascriptInterface
        public void fromWebsiteSetApertureBounds(float x, float y, float w, float h, String insetID) {
            // Starting a new empty array means single-aperture bounds replace any list set earlier
            // through fromWebsiteSetBoundsOfApertures.
            mFromWebBoundsOfApertures = new JSONArray();
            mFromWebApertureX = x;
            mFromWebApertureY = y;
            mFromWebApertureWidth = w;
            mGetFromWebApertureHeight = h;
            mInsetID = insetID;
        }

        @JavascriptInterface
        public void fromWebsiteSetBoundsOfApertures(String boundaryJSON) throws JSONException {
            JSONObject json = new JSONObject(boundaryJSON);
            // getJSONArray throws if "boundaries" is missing or not an array, and the earlier
            // value is then kept.
            mFromWebBoundsOfApertures = json.getJSONArray("boundaries");
        }

        @JavascriptInterface
        public void shouldShowImageTray(final boolean show, final int height, final int top) {
            // JavaScript interface calls arrive on a WebView background thread, so the tray change
            // is posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showHideImageTray(show, height, top);
                }
            });
        }
    }

    /**
     * Single calls are synchronized, but iterating the list still needs a lock on the list itself.
     */
    private List<FFImage> images = Collections.synchronizedList(new ArrayList<FFImage>());


    private BraintreeCheckoutHandler checkoutHandler;
    private CallbackReference squareCheckoutCallback;
    private PaymentType paymentType;

    private FFBrandingInfo brandingInfo = null;

    private void sendUserInfo(FFUserInfo user) {

        Gson gson = new Gson();

        // Nothing is sent to the page when there is no user.
        if(user == null)
            return;

        JsonObject websiteJsonData = new JsonObject();

        // If encoding fails partway, the fields added so far are still sent and the rest are
        // dropped.
        try {
            if (user.email != null)
                websiteJsonData.add("email", new JsonPrimitive(URLEncoder.encode(htmlReplaceChars(user.email), "UTF-8")));
            if (user.street != null)
                websiteJsonData.add("street", new JsonPrimitive(URLEncoder.encode(htmlReplaceChars(user.street), "UTF-8")));
            if (user.city != null)
                websiteJsonData.add("city", new JsonPrimitive(URLEncoder.encode(htmlReplaceChars(user.city), "UTF-8")));
            if (user.postalCode != null)
                websiteJsonData.add("postalCode", new JsonPrimitive(URLEncoder.encode(htmlReplaceChars(user.postalCode), "UTF-8")));
            if (user.phone != null)
                websiteJsonData.add("phone", new JsonPrimitive(URLEncoder.encode(htmlReplaceChars(user.phone), "UTF-8")));
            if (user.firstName != null)
                websiteJsonData.add("firstName", new JsonPrimitive(URLEncoder.encode(htmlReplaceChars(user.firstName), "UTF-8")));
            if (user.lastName != null)
                websiteJsonData.add("lastName", new JsonPrimitive(URLEncoder.encode(htmlReplaceChars(user.lastName), "UTF-8")));
            if (user.region != null)
                websiteJsonData.add("region", new JsonPrimitive(URLEncoder.encode(htmlReplaceChars(user.region), "UTF-8")));
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
            Log.e("fujifilm.spa.sdk", "Invalid address information");
        } catch (UnsupportedEncodingException uee) {
            uee.printStackTrace();
            Log.e("fujifilm.spa.sdk", "Unable to encode address information");
        }

        // Locale.US keeps formatted output ASCII whatever the device locale is.
        final String js = String.format(Locale.US, "fromAppGetContactInfo('%s', '%s')", websiteJsonData.toString(), mAddressType);

        evaluateJavaScriptOnUIThread(js);
    }


    private void showCardScanActivity() {
        Intent cardIoScanIntent = new Intent(this, CardIOActivity.class);
        // Expiry and CVV are required, and manual entry is hidden, so the card must be scanned
        // with the camera.
        cardIoScanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);
        cardIoScanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, true);
        cardIoScanIntent.putExtra(CardIOActivity.EXTRA_SUPPRESS_MANUAL_ENTRY, true);
        // The scan result comes back under request code 12398.
        startActivityForResult(cardIoScanIntent, 12398);
    }


    private void generateMidResImage(final FFImage image, String src, final String uid, final boolean isUniqueIdentifier, final int apertureIndex, final String insetID) {
        String s = "";
        // With no source the page gets only the uid and dimensions; both image strings are empty.
        if (src == null) {
            s = String.format(Locale.US, "fromAppGetHiResImageData('%s','%s','%s', %d, %d, %s, %d, '%s')", uid, "", "", image.imageWidth, image.imageHeight, String.valueOf(isUniqueIdentifier), apertureIndex, insetID);
            evaluateJavaScriptOnUIThread(s);
        }
        else if (!src.startsWith("http")) {
            // Halving starts from the full size, and the original dimensions are still what the
            // page receives.
            long targetHeight = image.getImageHeight();
            long targetWidth = image.getImageWidth();

            Log.d("fujifilm.spa.sdk", String.format("Image dimensions Before: w x h: %d x %d", targetWidth, targetHeight));
            // Halves at least once, even when the image is already within the target. For
            // 4000x3000 and a 1024x768 target: 2000x1500, then 1000x750, which fits.
            do {
                targetHeight /= 2;
                targetWidth /= 2;
            } while (targetHeight > mTargetMidresHeight || targetWidth > mTargetMidresWidth);
            Log.d("fujifilm.spa.sdk", String.format("Image dimensions After: w x h: %d x %d", targetWidth, targetHeight));

            ImageSize targetSize = new ImageSize((int)targetWidth, (int)targetHeight);
            // Both caches are emptied before every load, so each call decodes the file again.
            ImageLoader.getInstance().clearDiskCache();
            ImageLoader.getInstance().clearMemoryCache();
            ImageLoader.getInstance().loadImage("file://" + src, targetSize,
                    mDisplayImageOptions, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            String tempbase64 = SPAHelper.EncodeToBase64(loadedImage);
                            // The Base64 data goes in the third argument, and the second is left
                            // empty.
                            String s = String.format(Locale.US, "fromAppGetHiResImageData('%s','%s','%s', %d, %d, %s, %d, '%s')", uid, "", tempbase64, image.imageWidth, image.imageHeight, String.valueOf(isUniqueIdentifier), apertureIndex, insetID);
                            evaluateJavaScriptOnUIThread(s);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                        }
                    }
            );
        } else {
            String thumbnailUrl = "";
            String hiResUrl = "";


            // With an authorization header the URL goes in the hi-res slot; without one it goes in
            // the thumbnail slot. The other slot stays empty.
            if(image.getAuthorizationHeader() == null)
                thumbnailUrl = src;
            else
                hiResUrl = src;

            s = String.format(Locale.US, "fromAppGetHiResImageData('%s','%s','%s', %d, %d, %s, %d, '%s')", uid, hiResUrl, thumbnailUrl, image.imageWidth, image.imageHeight, String.valueOf(isUniqueIdentifier), apertureIndex, insetID);
            evaluateJavaScriptOnUIThread(s);
        }
    }

    /*       Square Payment Processing   */

    public void startSquareCheckout(final String transactionAmount) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CheckoutManager checkoutManager = ReaderSdk.checkoutManager();

                // Transaction amount in minor units: the decimal point is dropped
                // E.g. 28.12 == 2812
                long amount = Long.parseLong(transactionAmount.replace(".", ""));

                Money amountMoney = new Money(amount, CurrencyCode.current());
                CheckoutParameters.Builder parametersBuilder = CheckoutParameters.newBuilder(amountMoney);

                // Attach a callback to receive the result after checkout completes
                squareCheckoutCallback = checkoutManager.addCheckoutActivityCallback(new CheckoutActivityCallback() {
                    @Override
                    public void onResult(Result<CheckoutResult, ResultError<CheckoutErrorCode>> result) {
                        onCheckoutResult(result);
                    }
                });

                // Start the activity!
                checkoutManager.startCheckoutActivity(FujifilmSPASDKActivity.this, parametersBuilder.build());
            }
        });
    }

    /**
     * paymentType must be set before checkout starts; it is read here and then cleared.
     */
    public void onCheckoutResult(Result<CheckoutResult, ResultError<CheckoutErrorCode>> result) {
        webAppInterface.showHideProcessing2(false, -1, null, null);
        if (result.isSuccess()) {
            // Transaction completed! Get the transaction data
            CheckoutResult checkoutResult = result.getSuccessValue();

            JSONObject response = new JSONObject();

            try {
                response.put("paymentMethod", paymentType.toString());
                // The Square result carries only the success flag, plus a transaction ID on
                // success.
                response.put("status", new JSONObject("{\"isSuccess\":true}"));
                response.put("transactionId", checkoutResult.getTransactionId());
                final String js = String.format("fromAppGetPaymentData('%s')", response.toString());
                evaluateJavaScriptOnUIThread(js);
            }
            catch(JSONException ex) {
                ex.printStackTrace();
                Log.e("fujifilm.spa.sdk", "Unable to format JSON payment data");
            }
        } else {
            JSONObject response = new JSONObject();

            try {
                response.put("paymentMethod", paymentType.toString());
                response.put("status", new JSONObject("{\"isSuccess\":false}"));
                final String js = String.format("fromAppGetPaymentData('%s')", response.toString());

                evaluateJavaScriptOnUIThread(js);
            }
            catch(JSONException ex) {
                ex.printStackTrace();
                Log.e("fujifilm.spa.sdk", "Unable to format JSON payment data");
            }
        }

        // You can release the callback now
        squareCheckoutCallback.clear();
        paymentType = null;
    }



    /*                Braintree Payment processing  */
    @Override
    public void finishedCheckout(final BraintreeStatus status, final Map<String, String> data) {

        webAppInterface.showHideProcessing2(false, -1, null, null);

        // A null status sends nothing to the page, but the handler and payment type are still
        // cleared.
        if(status != null) {
            JSONObject response = new JSONObject();

            try {
                response.put("paymentMethod", paymentType.toString());
                response.put("status", status.toJSON());

                // Nonce and billing fields are added only for a successful status with data.
                if(status.getIsSuccess() && data != null) {
                    storeSuccessData(response, data);
                    storeBillingInfo(response, data);
                }

                // Escape for the single-quoted JavaScript string literal
                final String escapedResponse = response.toString().replace("\\", "\\\\").replace("'", "\\'");
                final String js = String.format("fromAppGetPaymentData('%s')", escapedResponse);

                evaluateJavaScriptOnUIThread(js);
            }
            catch(JSONException ex) {
                ex.printStackTrace();
                Log.e("fujifilm.spa.sdk", "Unable to format JSON payment data");
                // Reports a failure to the page instead. Data is null, so no success fields are
                // read.
                finishedCheckout(new BraintreeStatus(false, "Unable to format JSON Payment info"), null);
            }
        }

        // Clearing these leaves the activity ready for the next checkout.
        checkoutHandler = null;
        paymentType = null;
    }

    private void storeSuccessData(JSONObject dataStore, Map<String, String> successData) throws JSONException {
        // Only PayPal Express adds a nonce and amount; other payment types add nothing here.
        switch (paymentType) {
            case PAYPALEXPRESS: {
                dataStore.put("paymentNonce", successData.get("nonceValue"));
                dataStore.put("amount", successData.get("cost"));
                break;
            }
        }
    }

    private void storeBillingInfo(JSONObject dataStore, Map<String, String> successData) throws JSONException {
        // Map keys differ from the JSON keys, e.g. "phoneNumber" becomes "billingPhone" and "zip"
        // becomes "postalCode". org.json's put with a null value removes the key, so missing
        // entries are simply absent.
        dataStore.put("billingFirstName", successData.get("firstName"));
        dataStore.put("billingLastName", successData.get("lastName"));
        dataStore.put("billingPhone", successData.get("phoneNumber"));
        dataStore.put("email", successData.get("email"));

        JSONObject billingAddr = new JSONObject();

        billingAddr.put("line1", successData.get("line1"));
        billingAddr.put("line2", successData.get("line2"));
        billingAddr.put("city", successData.get("city"));
        billingAddr.put("state", successData.get("state"));
        billingAddr.put("postalCode", successData.get("zip"));

        dataStore.put("billingAddress", billingAddr);
    }

    private void startPayPalExpressCheckout(final String transactionAmount, final String tokenizedKey) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String currencyUnit = getString(R.string.paypal_currency_code);

                    // Throws InvalidArgumentException for a bad tokenization key, which is
                    // reported as a failed checkout.
                    BraintreeFragment fragment = BraintreeFragment.newInstance(FujifilmSPASDKActivity.this, tokenizedKey);

                    checkoutHandler = new PayPalCheckoutHandler(fragment, transactionAmount, currencyUnit, FujifilmSPASDKActivity.this);
                    // The listener is attached before checkout starts, so no callback is missed.
                    fragment.addListener(checkoutHandler);
                    checkoutHandler.startCheckoutProcess();
                }
                catch(InvalidArgumentException iae) {
                    finishedCheckout(new BraintreeStatus(false, "Bad Tokenization Key"), null);
                }
            }
        });
    }

    private void showImagePickerForImages(String indices) {
        // A limit of -1 means no limit; "GLOBAL" is the set mode.
        showImagePickerForImages(indices, -1, "GLOBAL", "");
    }

    private String newImageSet;
    private String currentSelectedImages;

    private void showImagePickerForImages(String indices, Integer limit, String setMode, String selectedIndices) {

        newImageSet = setMode;
        currentSelectedImages = selectedIndices;

        HashMap<String, ImageSource> selectedimages = new HashMap<>();
        ArrayList<String> selectedImagesIdentifiers = new ArrayList<>();

        ArrayList<String> usedImageIdentifiers = new ArrayList<>();

        if(indices != null) {
            if(!indices.equals("")) {
                // Indices are positions in images, separated by commas. Entries that fail to parse
                // are skipped, so "0,x,2" yields images 0 and 2, and "0, 2" yields only 0 because
                // " 2" does not parse.
                String[] indicesSplit = indices.split(",");
                for (String index: indicesSplit) {
                    try {
                        Integer indexParsed = Integer.parseInt(index);
                        FFImage image = images.get(indexParsed);
                        usedImageIdentifiers.add(image.getUniqueIdentifier());
                    } catch(NumberFormatException nfe) {

                    }
                }
            }
        }

        if(currentSelectedImages != null) {
            if(!currentSelectedImages.equals("")) {
                String[] indicesSplit = currentSelectedImages.split(",");
                for(String index: indicesSplit) {
                    try {
                        Integer indexParsed = Integer.parseInt(index);
                        FFImage image = images.get(indexParsed);
                        selectedImagesIdentifiers.add(image.getUniqueIdentifier());
                    } catch(NumberFormatException nfe) {

                    }
                }
            }
        }


        // In broadcast mode the host app shows the picker; it gets identifiers rather than
        // indices.
        if(mShouldUseBroadcastPicker) {

            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);

            // Width in dp decides the grid: above 500dp there are 4 columns, otherwise 3. A 1080px
            // screen at density 2.625 is about 411dp, so 3.
            float width = dm.widthPixels / dm.density;
            int span = (width > 500) ? 4 : 3;

            final Intent intent = new Intent("FUJIFILM_SPA_ACTION_ADD_MORE_PHOTOS");

            intent.putExtra("EXTRA_ADD_MORE_PHOTOS_USED_IMAGES", usedImageIdentifiers);
            // The limit is passed through unchanged here, so -1 can arrive.
            intent.putExtra("EXTRA_IMAGE_PICKER_LIMIT", limit);
            intent.putExtra("EXTRA_IMAGE_PICKER_MODES", setMode);
            intent.putExtra("EXTRA_IMAGE_PICKER_INDICES", selectedImagesIdentifiers);
            intent.putExtra("EXTRA_IMAGE_PICKER_SPAN", span);

            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        } else {

            IntentFilter filter = new IntentFilter();
            filter.addAction("ALBUMS_ACTION_PHOTOS_SELECTED");
            // The receiver is registered before the picker starts, so its selection broadcast is
            // caught.
            LocalBroadcastManager.getInstance(this).registerReceiver(mImagePickerBroadcastReceiver,
                    filter);

            /**
             * Those currently selected in App should still be sent!!
             **/
            if(currentSelectedImages != null) {
                if(!currentSelectedImages.equals("")) {
                    String[] indicesSplit = currentSelectedImages.split(",");
                    for(String index: indicesSplit) {
                        try {
                            Integer indexParsed = Integer.parseInt(index);
                            FFImage image = images.get(indexParsed);
                            // Every image currently selected in the app is marked LOCAL.
                            selectedimages.put(image.getUniqueIdentifier(), ImageSource.LOCAL);
                        } catch(NumberFormatException nfe) {

                        }
                    }
                }
            }

            Intent intent = new Intent(this, FFAlbumsViewActivity.class);
            intent.putExtra("fromTaggedImageActivity", false);
            intent.putExtra("fromSdkAddPhotos", true);
            intent.putExtra("ImagesToUpload", selectedimages);
            // Images already used on the page cannot be toggled in the picker.
            intent.putExtra("ImagesToDisallowChangeOfState", usedImageIdentifiers);
            // -1 becomes a cap of 100.
            limit = (limit == -1) ? 100 : limit; // If limit is none

            intent.putExtra("MAX_IMAGE_COUNT", limit);

            intent.putExtra("EXTRA_ALWAYS_ENABLE_DONE_BUTTON", true);

            // Branding extras are added only when branding exists and is not the default.
            if(brandingInfo != null && ! brandingInfo.IS_DEFAULT){
                intent.putExtra("EXTRA_CUSTOM_BRANDING_PRIMARY_TEXT_COLOR", brandingInfo.primaryTextColor);
                intent.putExtra("EXTRA_CUSTOM_BRANDING_PRIMARY_BACKGROUND_COLOR", brandingInfo.primaryBackgroundColor);
                intent.putExtra("EXTRA_CUSTOM_BRANDING_PRESSED_TEXT_COLOR", brandingInfo.pressedTextColor);
                intent.putExtra("EXTRA_CUSTOM_BRANDING_PRESSED_BACKGROUND_COLOR", brandingInfo.pressedBackgroundColor);

                intent.putExtra("EXTRA_CUSTOM_BRANDING_PILL_BUTTONS", brandingInfo.pillButtons);
                intent.putExtra("EXTRA_CUSTOM_BRANDING_FLAT_BUTTONS", brandingInfo.flatButtons);
                intent.putExtra("EXTRA_CUSTOM_BRANDING_SHRINK_SELECTED", brandingInfo.shrinkSelected);
                intent.putExtra("EXTRA_CUSTOM_BRANDING_CHECKMARK_BORDER", brandingInfo.checkmarkBorder);

                intent.putExtra("EXTRA_CUSTOM_BRANDING_USE_THIN_CHECKMARK", brandingInfo.useThinCheckmark);

                intent.putExtra("EXTRA_CUSTOM_BRANDING_FONT_RESOURCE_ID", brandingInfo.getFontResourceId());

                intent.putExtra("EXTRA_CUSTOM_BRANDING_REPLACE_SHADOW_WITH_LINE", brandingInfo.isReplaceDropShadowWithLine());

                intent.putExtra("EXTRA_CUSTOM_BRANDING_CENTER_TITLE", brandingInfo.isTitleCentered());
            }

            startActivity(intent);
        }
    }

    private String mInsetID;
    private final WebAppInterface webAppInterface = new WebAppInterface();
    private float mFromWebApertureX;
    private float mFromWebApertureY;
    private float mFromWebApertureWidth;
    private float mGetFromWebApertureHeight;
    private JSONArray mFromWebBoundsOfApertures;
    private int mTargetMidresWidth;
    private int mTargetMidresHeight;
    private String mAddressType;
    private DisplayImageOptions mDisplayImageOptions;
    private boolean mShouldUseBroadcastPicker;


    private Context mContext;

    /* STATIC STUFF */
    private static String htmlReplaceChars(String html) {
        return html.replace(" ", "%20");
    }
}
