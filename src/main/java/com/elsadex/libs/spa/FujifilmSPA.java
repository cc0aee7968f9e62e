package com.elsadex.libs.spa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.afollestad.materialdialogs.MaterialDialog;
import com.elsadex.libs.spa.listeners.CartItemListener;
import com.elsadex.libs.spa.utils.SPAHelper;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Map;

/**
 * The main class of the SDK providing access to the FujifilmSPA methods.
 */
public class FujifilmSPA {
    /**
     * checkout keeps only the first 100 images and drops the rest from the end of its own copy of
     * the list.
     */
    public static final int SPA_IMAGE_LIMIT = 100; // Maximum number of images the SPA SDK process

    // These are the extra keys that can be sent to SPA via intent
    public static final String EXTRA_URIS = "URIS";
    public static final String EXTRA_APIKEY = "APIKEY";
    public static final String EXTRA_ENVIRONMENT = "ENVIRONMENT";
    public static final String EXTRA_USER_ID = "USER_ID";
    public static final String EXTRA_SHOULD_RETAIN_USER_INFO = "SHOULD_RETAIN_USER_INFO";
    public static final String EXTRA_ADD_MORE_PHOTOS_DISABLED = "ADD_MORE_PHOTOS_DISABLED";
    public static final String EXTRA_USE_BROADCAST_PICKER = "USE_BROADCAST_PICKER";
    /**
     * The key string is "DEV_ID", not the constant name. It carries the URL set with
     * setCustomDevUrl.
     */
    public static final String EXTRA_DEV_URL = "DEV_ID";
    public static final String EXTRA_PROMOCODE = "PROMO_CODE";
    public static final String EXTRA_INITIAL_PAGE = "EXTRA_INITIAL_PAGE";
    public static final String EXTRA_REQUEST_ADDITIONAL_DATA_FOR_UPLOADS = "EXTRA_REQUEST_ADDITIONAL_DATA_FOR_UPLOADS";
    public static final String EXTRA_SUPPRESS_EXIT_DIALOG_ON_BACK = "EXTRA_SUPPRESS_EXIT_DIALOG_ON_BACK";
    public static final String EXTRA_SEND_BROADCAST_FOR_THUMBNAIL = "EXTRA_SEND_BROADCAST_FOR_THUMBNAIL";
    public static final String EXTRA_SEND_BROADCAST_FOR_PREVIEW = "EXTRA_SEND_BROADCAST_FOR_PREVIEW";
    public static final String EXTRA_CUSTOM_BRANDING_INFO = "EXTRA_CUSTOM_BRANDING_INFO";
    public static final String EXTRA_SUPPRESS_TERMS_AND_PRIVACY_POLICY = "EXTRA_SUPPRESS_TERMS_AND_PRIVACY_POLICY";
    public static final String EXTRA_STATUS_MESSAGE = "STATUS_MESSAGE";
    public static final String EXTRA_STATUS_CODE = "STATUS_CODE";
    public static final String EXTRA_EXIT_METHOD = "EXTRA_EXIT_METHOD";
    public static final String EXTRA_CANCEL_IMAGE_PICKING = "EXTRA_CANCEL_IMAGE_PICKING";
    public static final String EXTRA_PROMO_ERROR = "PROMO_ERROR";
    public static final String EXTRA_IMAGES_FROM_PICKER = "IMAGES_FROM_PICKER";
    public static final String EXTRA_PRESERVED_CART_IMAGES = "PRESERVED_CART_IMAGES";
    public static final String EXTRA_IMAGE_UID = "IMAGE_UID";
    /**
     * checkout checks only whether this key is present, so any value, even false, makes the launch
     * use startActivity with no result.
     */
    public static final String EXTRA_DONT_PROVIDE_STATUS = "DONT_PROVIDE_STATUS";
    public static final String EXTRA_ENTRY_POINT = "ENTRY_POINT";

    public static final String EXTRA_URLS_ROTATED = "EXTRA_URLS_ROTATED";
    public static final String EXTRA_BASE64S_ROTATED = "EXTRA_BASE64S_ROTATED";
    public static final String EXTRA_ADD_MORE_PHOTOS_USED_IMAGES = "EXTRA_ADD_MORE_PHOTOS_USED_IMAGES";

    public static final String EXTRA_WAIT_FOR_IMAGES = "EXTRA_WAIT_FOR_IMAGES";
    public static final String EXTRA_INITIAL_IMAGE_THUMBNAILS = "INITIAL_IMAGE_THUMBNAILS";
    public static final String EXTRA_COMPLETED_IMAGES = "COMPLETED_IMAGES";
    public static final String EXTRA_UIDS = "EXTRA_UIDS";
    public static final String EXTRA_REQUEST_DATA_FOR_UPLOAD_IMAGES = "EXTRA_REQUEST_DATA_FOR_UPLOAD_IMAGES";

    // Use this to close the SDK
    public static final String EXTRA_CLOSE_SDK = "CLOSE_SDK";

    // Use this to launch SPA with a Launch URL
    public static final String EXTRA_LAUNCH_LINK = "EXTRA_LAUNCH_LINK";

    // Use this to launch SPA with a Prerendered order
    public static final String EXTRA_PRERENDERED_ORDER = "EXTRA_PRERENDERED_ORDER";

    public static final String EXTRA_IMAGE_REQUEST = "EXTRA_IMAGE_REQUEST";
    public static final String EXTRA_GENERATED_IMAGE = "EXTRA_GENERATED_IMAGE";
    public static final String EXTRA_GENERATED_IMAGE_STRING = "EXTRA_GENERATED_IMAGE_STRING";

    /**
     * {@link Boolean} Whether a color filter is applied to the image picker logo
     */
    public static final String EXTRA_IMAGE_PICKER_LOGO_USE_COLORFILTER = "EXTRA_IMAGE_PICKER_LOGO_USE_COLORFILTER";

    /**
     * {@link android.graphics.Bitmap} to be shown as the image picker logo
     */
    public static final String EXTRA_IMAGE_PICKER_LOGO_BITMAP = "EXTRA_IMAGE_PICKER_LOGO_BITMAP";

    /**
     * {@link String} URL of image to be shown as the image picker logo
     */
    public static final String EXTRA_IMAGE_PICKER_LOGO_URL = "EXTRA_IMAGE_PICKER_LOGO_URL";

    /**
     * {@link String} Header text of the image picker
     */
    public static final String EXTRA_IMAGE_PICKER_HEADER_TEXT = "EXTRA_IMAGE_PICKER_HEADER_TEXT";

    /**
     * Limit for the image picker
     */
    public static final String EXTRA_IMAGE_PICKER_LIMIT = "EXTRA_IMAGE_PICKER_LIMIT";

    // Intent Keys and Result Codes for the Image Picker
    /**
     * {@link String} Unique identifier for the set of extras to be used as the filter
     */
    public static final String EXTRA_IMAGE_PICKER_SET = "EXTRA_IMAGE_PICKER_SET";

    /**
     * {@link ArrayList} Extra to pass in {@link String} mime types to be used for the image picker.
     * Usage is similar to {@link Intent#setType(String)} and {@link Intent#setDataAndType(android.net.Uri, String)}
     */
    public static final String EXTRA_IMAGE_PICKER_MODES = "EXTRA_IMAGE_PICKER_MODES";

    /**
     * {@link Integer} to be used for the span count for the gridview
     */
    public static final String EXTRA_IMAGE_PICKER_SPAN = "EXTRA_IMAGE_PICKER_SPAN";

    /**
     * {@link String} to be used as the default image set
     */
    public static final String DEFAULT_IMAGE_SET = "GLOBAL";

    /**
     * {@link String} image set for photobooks
     */
    public static final String PHOTOBOOK_IMAGESET = "PHOTOBOOK";

    /**
     * Indices for the image picker
     */
    public static final String EXTRA_IMAGE_PICKER_INDICES = "EXTRA_IMAGE_PICKER_INDICES";

    /**
     * {@link Boolean} to be used to enable the Print folder in sort mode
     */
    public static final String EXTRA_IMAGE_PICKER_ENABLE_PRINT_FOLDER = "EXTRA_IMAGE_PICKER_ENABLE_PRINT_FOLDER";

    /**
     * {@link Integer} to be used to set the sort type of the Image Picker in sort mode
     */
    public static final String EXTRA_IMAGE_PICKER_SORT_TYPE = "EXTRA_IMAGE_PICKER_SORT_TYPE";

    /**
     * {@link String} to be used for storing the saved sort type when using Sorting filter mode
     */
    public static final String EXTRA_IMAGE_PICKER_SAVED_SORT_TYPE = "EXTRA_IMAGE_PICKER_SAVED_SORT_TYPE";

    /**
     * {@link String} to be used for storing the saved print album sort type when using Sorting filter mode for a specific imageset/print album
     */
    public static final String EXTRA_IMAGE_PICKER_SAVED_PRINT_ALBUM_SORT_TYPE = "EXTRA_IMAGE_PICKER_SAVED_PRINT_ALBUM_SORT_TYPE";

    /**
     * {@link Boolean} to be used to show the sort type date added
     */
    public static final String EXTRA_IMAGE_PICKER_SORT_SHOW_DATE_ADDED = "EXTRA_IMAGE_PICKER_SORT_SHOW_DATE_ADDED";

    /**
     * {@link String} to be used by API to determine which level this user is in
     */
    public static final String EXTRA_USER_GROUP = "EXTRA_USER_GROUP";

    // Broadcast actions
    public static final String ACTION_ADD_MORE_PHOTOS = "FUJIFILM_SPA_ACTION_ADD_MORE_PHOTOS";
    public static final String ACTION_CLOSED_PHOTO_SERVICE = "FUJIFILM_SPA_ACTION_CLOSED_PHOTO_SERVICE";
    public static final String ACTION_GET_IMAGES_BY_UIDS = "FUJIFILM_ACTION_GET_IMAGES_BY_UIDS";
    public static final String ACTION_REQUEST_DATA_FOR_UPLOAD = "ACTION_REQUEST_DATA_FOR_UPLOAD";
    public static final String ACTION_SDK_STOPPED = "ACTION_SDK_STOPPED";

    public static final String ACTION_GET_IMAGE = "ACTION_GET_IMAGE";
    public static final String ACTION_GET_IMAGE_RESPONSE = "ACTION_GET_IMAGE_RESPONSE";

    public static final String ACTION_DATA_RESPONSE = "ACTION_DATA_RESPONSE";
    public static final String ACTION_ADD_MORE_PHOTOS_CUSTOM_IMAGE_LOADED = "ACTION_ADD_MORE_PHOTOS_CUSTOM_IMAGE_LOADED";
    public static final String ACTION_SET_CUSTOM_IMAGE_URL = "ACTION_SET_CUSTOM_IMAGE_URL";
    public static final String ACTION_IMAGE_PICKER_UPDATE_SORT = "ACTION_IMAGE_PICKER_UPDATE_SORT";

    /**
     * 0xDD is 221. checkout uses the requestCode argument it is given, not this value, so callers
     * must pass it themselves to match the result.
     */
    public static final int REQUEST_CODE = 0xDD; // request code that will be returned from the SPA
    /**
     * 0xDE is 222.
     */
    public static final int IMAGE_SORT_REQUEST_CODE = 0xDE; // request code to be used to start the image picker for only sorting images on startup

    private static final String TAG = "fujifilm.spa.sdk";

    private static FujifilmSPA instance;
    /**
     * Held on the singleton, so a value set once applies to every later checkout until it is
     * changed.
     */
    private String customDevUrl;

    static final String PRESERVED_CART_COUNT_SUFFIX_KEY = "cartCount";
    static final String INTENT_LAUNCH_PARAM_LOG_MESSAGE = "INTENT_LAUNCH_PARAM_LOG_MESSAGE";

    /**
     * Creates the single instance on the first call. Later calls return the same object, along
     * with its customDevUrl.
     */
    public static FujifilmSPA getInstance() {
        if(FujifilmSPA.instance == null) {
            FujifilmSPA.instance = new FujifilmSPA();
        }

        return FujifilmSPA.instance;
    }

    /**
     * This is to change the base SPA endpoint url to a development URL. This method is only
     * meant to be used on a staging or development environment
     * @param newCustomDevUrl new custom dev url
     */
    public void setCustomDevUrl(String newCustomDevUrl){
        // Null or empty turns the override off. Any other value is trimmed and sent as
        // EXTRA_DEV_URL on each later checkout.
        this.customDevUrl = newCustomDevUrl;
    }

    /**
     * checkout puts the enum itself into the launch intent as a Serializable, not its string
     * value.
     */
    public enum SdkEnvironment {
        Stage("stage"),
        Preview("preview"),
        Production("production");

        private final String stringValue;
        SdkEnvironment(String stringValue) {
            this.stringValue = stringValue;
        }

        /**
         * Returns the lowercase value; for example, Stage gives "stage".
         */
        public String toString() {
            return stringValue;
        }
    }

    /**
     * SOURCE retention drops the annotation after compilation, so exit methods travel as plain
     * ints 0 to 2.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ExitMethod {
        int BACK_BUTTON 	= 0; // Exited via the back button
        int DONE_BUTTON 	= 1; // Exited via the done button
        int CANCEL_BUTTON 	= 2; // Exited via the cancel button
    }

    /**
     * Used to indicate which page should be open first
     */
    public enum LaunchPage {
        /**
         * Sent as its string value. checkout uses "home" when no page is given.
         */
        Home("home"),
        Cart("cart");

        private final String stringValue;
        LaunchPage(String stringValue) { this.stringValue = stringValue; }

        public String toString() {
            return stringValue;
        }
    }

    /**
     * Holds only constants, which are read as FujifilmSPA.Analytics.NAME without an outer
     * instance.
     */
    public class Analytics {
        public static final String EVENT = "FUJI_ANALYTICS_EVENT";

        public static final String EXTRA_NUMBER_OF_ITEMS_PURCHASED = "EXTRA_NUMBER_OF_ITEMS_PURCHASED";
        public static final String EXTRA_EXIT_POINT = "EXTRA_EXIT_POINT";
        public static final String EXTRA_PROMO_CODE = "EXTRA_PROMO_CODE";
        /**
         * This is the same string as the outer EXTRA_EXIT_METHOD, so both constants name the same
         * extra.
         */
        public static final String EXTRA_EXIT_METHOD = "EXTRA_EXIT_METHOD";
        public static final String EXTRA_ENTRY_POINT = "EXTRA_ENTRY_POINT";
        public static final String EXTRA_DELIVERY_TYPE = "EXTRA_DELIVERY_TYPE";
        public static final String EXTRA_PICKUP_LOCATION = "EXTRA_PICKUP_LOCATION";
        public static final String EXTRA_ADDRESS_VALIDATION_ERRORS = "EXTRA_ADDRESS_VALIDATION_ERRORS";
        public static final String EXTRA_CONTINUE_SHOPPING_SCREEN = "EXTRA_CONTINUE_SHOPPING_SCREEN";
        public static final String EXTRA_ITEMS_ADDED_TO_CART_SUCCESS = "EXTRA_ITEMS_ADDED_TO_CART_SUCCESS";
        public static final String EXTRA_ITEMS_ADDED_TO_CART_DURATION = "EXTRA_ITEMS_ADDED_TO_CART_DURATION";
        public static final String EXTRA_SOURCE = "EXTRA_SOURCE";
        public static final String EXTRA_PRODUCT_CODE = "EXTRA_PRODUCT_CODE";
        public static final String EXTRA_PRODUCT_ID = "EXTRA_PRODUCT_ID";
        public static final String EXTRA_PRODUCT_UNIT_PRICE = "EXTRA_PRODUCT_UNIT_PRICE";
        public static final String EXTRA_QTY_OF_ITEM_PURCHASED = "EXTRA_QTY_OF_ITEM_PURCHASED";
        public static final String EXTRA_NUMBER_OF_DISTINCT_ITEMS = "EXTRA_NUMBER_OF_DISTINCT_ITEMS";
        public static final String EXTRA_ORDER_PAYMENT_TYPE = "EXTRA_ORDER_PAYMENT_TYPE";
        public static final String EXTRA_ORDER_CURRENCY_TYPE = "EXTRA_ORDER_CURRENCY_TYPE";
        public static final String EXTRA_ORDER_SUBTOTAL = "EXTRA_ORDER_SUBTOTAL";
        public static final String EXTRA_ORDER_TAX = "EXTRA_ORDER_TAX";
        public static final String EXTRA_ORDER_SHIPPING = "EXTRA_ORDER_SHIPPING";
        public static final String EXTRA_ORDER_DISCOUNT = "EXTRA_ORDER_DISCOUNT";
        public static final String EXTRA_ORDER_TOTAL = "EXTRA_ORDER_TOTAL";
        public static final String EXTRA_ORDER_RETAILER = "EXTRA_ORDER_RETAILER";
        public static final String EXTRA_ORDER_SERVICE_TYPE = "EXTRA_ORDER_SERVICE_TYPE";
        public static final String EXTRA_ORDER_DELIVERY_METHOD = "EXTRA_ORDER_DELIVERY_METHOD";
        public static final String EXTRA_IS_PRESERVED_CART = "EXTRA_IS_PRESERVED_CART";
        public static final String EXTRA_STORE_NUMBER = "EXTRA_STORE_NUMBER";
        public static final String EXTRA_STORE_SEARCH_LATITUDE = "EXTRA_STORE_SEARCH_LATITUDE";
        /**
         * The value says SEARCHED where the constant name says SEARCH. Read it through this
         * constant rather than retyping the name.
         */
        public static final String EXTRA_STORE_SEARCH_LONGITUDE = "EXTRA_STORE_SEARCHED_LONGITUDE";
        public static final String EXTRA_STORE_SEARCH_ZIP_CODE = "EXTRA_STORE_SEARCH_ZIP_CODE";
        public static final String EXTRA_STORE_SEARCH_RADIUS = "EXTRA_STORE_SEARCH_RADIUS";
        public static final String EXTRA_STORE_SEARCH_RESULT_COUNT = "EXTRA_STORE_SEARCH_RESULT_COUNT";
        public static final String EXTRA_HAS_BEEN_EDITED = "EXTRA_HAS_BEEN_EDITED";
        public static final String EXTRA_FAVORITED_STORE_NUMBER = "EXTRA_FAVORITED_STORE_NUMBER";
        public static final String EXTRA_CART_ITEM_COUNT = "EXTRA_CART_ITEM_COUNT";

        public static final String ACTION_EXIT = "ACTION_EXIT";
        public static final String ACTION_PRINT_EDITED = "ACTION_PRINT_EDITED";
        public static final String ACTION_CONTINUE_SHOPPING = "ACTION_CONTINUE_SHOPPING";
        public static final String ACTION_ITEM_ADDED_TO_CART = "ACTION_ITEM_ADDED_TO_CART";
        public static final String ACTION_ITEM_COMPOSED = "ACTION_ITEM_COMPOSED";

        public static final String ACTION_ITEM_DETAILS_VIEWED = "ACTION_ITEM_DETAILS_VIEWED";
        public static final String ACTION_ITEM_PURCHASED = "ACTION_ITEM_PURCHASED";
        public static final String ACTION_CHECKOUT_STARTED = "ACTION_CHECKOUT_STARTED";
        public static final String ACTION_ORDER_COMPLETED = "ACTION_ORDER_COMPLETED";
        public static final String ACTION_STORE_SEARCHED = "ACTION_STORE_SEARCHED";
        public static final String ACTION_PRODUCT_REMOVED = "ACTION_PRODUCT_REMOVED";
        public static final String ACTION_PRODUCT_EDITED = "ACTION_PRODUCT_EDITED";
        public static final String ACTION_STORE_FAVORITED = "ACTION_STORE_FAVORITED";
        public static final String ACTION_CART_ITEM_COUNT_UPDATED = "ACTION_CART_ITEM_COUNT_UPDATED";

        public static final String EVENT_ACTION_FILTER = "com.elsadex.libs.spa.Analytics.Event";
    }

    /**
     * Gets the number of items that exist in the users cart
     * @param context Context used to retrieve the application context
     * @param apiKey  Retailer specific developer key
     * @param userId  user identifier
     * @param listener     Listener to handle response return the cart item count value
     */
    public void getCartItemDetails(Context context,
                                   String apiKey,
                                   String userId,
                                   final CartItemListener listener) {
        // context must not be null. Only its application context is passed on, together with the
        // listener that receives the count.
        FujifilmSPASDKActivity.RetrieveCartItemCount(userId, context
                .getApplicationContext(), apiKey, listener);
    }

    /**
     * Launch the SPA SDK with the selected images
     *
     * @param context                 Context for start an Intent
     * @param requestCode             Request code used with startActivityForResult
     * @param apiKey                  Retailer specific developer key
     * @param environment             Enumeration of the environment to which launch the SDK
     * @param userId                  Unique identifier of the user
     * @param shouldRetainUserInfo Flag to indicate whether the user info should be retained
     * @param images                  List of FFImage objects of desired images to be uploaded.
     * @param promoCode               Promo code
     * @param launchPage              Specifies which page should be opened initially
     * @param extraOptions            Key value pairs added to the launch intent as extras
     */
    public void checkout(Context context,
                         int requestCode,
                         String apiKey,
                         SdkEnvironment environment,
                         String userId,
                         boolean shouldRetainUserInfo,
                         ArrayList<FFImage> images,
                         String promoCode,
                         LaunchPage launchPage,
                         Map<String, Serializable> extraOptions) {

        // The order is: check images, then check connectivity, then fill the intent. Named extras
        // go in first, extraOptions after them and the dev URL last, so on a shared key the later
        // put wins.
        Intent startIntent = new Intent(context, FujifilmSPASDKActivity.class);

        // create a copy of the provided images...
        images = (images == null) ? new ArrayList<FFImage>() : new ArrayList<>(images);

        // true unless the caller disables adding more photos
        boolean addMorePhotosEnabled;
        String launchLink = null;
        String userGroup = null;
        if (extraOptions != null) {
            addMorePhotosEnabled = true;
            if (extraOptions.containsKey(EXTRA_ADD_MORE_PHOTOS_DISABLED)) {
                // The local holds the negation of the caller's flag, so true means more photos may
                // be added. A null value throws on unboxing, and a non-Boolean value throws
                // ClassCastException.
                addMorePhotosEnabled = !(Boolean) extraOptions.get(EXTRA_ADD_MORE_PHOTOS_DISABLED);
                Log.d(TAG, String.format("Add More photos: %s", addMorePhotosEnabled ? "True" : "False"));
            }
            if (extraOptions.containsKey(EXTRA_LAUNCH_LINK)) {
                // Must be a String; any other Serializable throws ClassCastException here.
                launchLink = (String) extraOptions.get(EXTRA_LAUNCH_LINK);
                Log.d(TAG, String.format("Launch Link: %s ", launchLink));
            }
            if (extraOptions.containsKey(EXTRA_USER_GROUP)) {
                userGroup = (String) extraOptions.get(EXTRA_USER_GROUP);
                Log.d(TAG, String.format("User Group: %s ", userGroup));
            }
            if(extraOptions.containsKey(EXTRA_PRERENDERED_ORDER)){
                // The loop below puts this same value again under the same key.
                startIntent.putExtra(EXTRA_PRERENDERED_ORDER, extraOptions.get(EXTRA_PRERENDERED_ORDER));
            }
        } else {
            Log.d(TAG, "No extra options were passed in");
            // With no options, adding more photos counts as allowed, so an empty image list still
            // launches.
            addMorePhotosEnabled = true;
        }

        // log the parameter values to send with the intent
        JsonObject launchParamLogJson = makeLaunchParameterLogJson(
                requestCode,
                userId,
                shouldRetainUserInfo,
                images,
                promoCode,
                launchPage,
                extraOptions
        );

        // An empty list is rejected only when the caller passed true for
        // EXTRA_ADD_MORE_PHOTOS_DISABLED. That failure only logs: no dialog appears, nothing
        // launches and no result reaches the caller.
        if (images.size() < 1 && !addMorePhotosEnabled) {
            Log.e(TAG, "Cannot start SPA: no images were selected");
        } else if (!SPAHelper.IsConnectedToInternet(context)) {
            // The image rule is checked first, so an offline call with no images and adding
            // disabled only logs and shows no dialog.
            showNoInternetDialog(context);
        } else {
            if (images.size() > SPA_IMAGE_LIMIT) {
                Log.w(TAG, String.format("More than %d images were sent to SPA, only the first %d will be uploaded", SPA_IMAGE_LIMIT, SPA_IMAGE_LIMIT));
                // use the head of the list of images to process
                while (images.size() > SPA_IMAGE_LIMIT) {
                    // For example, 130 images loses the last 30, which leaves indices 0 to 99.
                    images.remove(images.size() - 1);
                }
            }

            startIntent.putExtra(EXTRA_URIS, images);
            // apiKey must not be null, or trim() throws NullPointerException out of checkout and
            // nothing is launched.
            startIntent.putExtra(EXTRA_APIKEY, apiKey.trim());
            startIntent.putExtra(EXTRA_ENVIRONMENT, environment);
            startIntent.putExtra(EXTRA_SHOULD_RETAIN_USER_INFO, shouldRetainUserInfo);
            // A null userId stays null, unlike promoCode, launchLink and userGroup, which become
            // "".
            startIntent.putExtra(EXTRA_USER_ID, (userId != null ? userId.trim() : null));
            startIntent.putExtra(EXTRA_PROMOCODE, (promoCode != null ?
                    promoCode.trim() : ""));

            // Always put, as "" rather than null. An EXTRA_LAUNCH_LINK in extraOptions is put
            // again below with its raw value, null included.
            startIntent.putExtra(EXTRA_LAUNCH_LINK,(launchLink != null ? launchLink : ""));
            startIntent.putExtra(EXTRA_USER_GROUP,(userGroup != null ? userGroup : ""));

            startIntent.putExtra(EXTRA_INITIAL_PAGE,
                    (launchPage != null ? launchPage.toString() : LaunchPage.Home.toString()));

            // The log was built before trimming, so for 130 images it says "130 images provided"
            // while only 100 are sent.
            startIntent.putExtra(INTENT_LAUNCH_PARAM_LOG_MESSAGE, launchParamLogJson.toString());

            if (extraOptions != null) {
                for (Map.Entry<String, Serializable> entry : extraOptions.entrySet()) {
                    String key = entry.getKey();
                    Serializable value = entry.getValue();

                    // Every caller option is copied after the fixed extras, so a caller key such
                    // as EXTRA_URIS or EXTRA_INITIAL_PAGE replaces the value put above.
                    startIntent.putExtra(key, value);
                }
            }

            // Reads the singleton's current value. A whitespace-only URL passes this check and is
            // sent as "".
            if (!TextUtils.isEmpty(customDevUrl)) {
                startIntent.putExtra(EXTRA_DEV_URL, customDevUrl.trim());
            }

            // A result comes back only when the context is an Activity and
            // EXTRA_DONT_PROVIDE_STATUS is absent.
            if (!startIntent.hasExtra(EXTRA_DONT_PROVIDE_STATUS) && context instanceof Activity) {
                ((Activity) context).startActivityForResult(startIntent,
                                                            requestCode);
            } else {
                // Starting an activity from a non-Activity context requires
                // FLAG_ACTIVITY_NEW_TASK.
                startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(startIntent);
            }
        }
    }

    // pull out the json object creation of the log to send with the launch intent
    private JsonObject makeLaunchParameterLogJson(int requestCode,
                                                  String userId,
                                                  boolean shouldRetainUserInfo,
                                                  ArrayList<FFImage> images,
                                                  String promoCode,
                                                  LaunchPage launchPage,
                                                  Map<String, Serializable> extraOptions) {

        // assemble a json object that has the launch params the sdk was called with
        JsonObject logs = new JsonObject();
        // Records the arguments as given, and null arguments are stored as JSON null so every key
        // still appears. The images list here is untrimmed, and only its size is recorded, not its
        // contents.
        logs.add("requestCode", new JsonPrimitive(requestCode));
        logs.add("userID", userId == null ? null : new JsonPrimitive(userId));
        logs.add("shouldRetainUserInfo", new JsonPrimitive(shouldRetainUserInfo));
        logs.add("images", images == null ? null : new JsonPrimitive(images.size() + " images provided"));
        logs.add("promoCode", promoCode == null ? null : new JsonPrimitive(promoCode));
        logs.add("launchPage", launchPage == null ? null : new JsonPrimitive(launchPage.toString()));

        // add the extra options if they exist
        JsonObject jsonExtraOptions = null;
        if(extraOptions != null){
            // Of all extraOptions, only EXTRA_SUPPRESS_TERMS_AND_PRIVACY_POLICY is logged. With
            // options but without that key the object is empty, and with no options it is null.
            jsonExtraOptions = new JsonObject();
            if(extraOptions.containsKey(EXTRA_SUPPRESS_TERMS_AND_PRIVACY_POLICY)){
                jsonExtraOptions.add("suppressTermsAndPrivacyPolicy",
                        new JsonPrimitive(
                                (Boolean) extraOptions.get(EXTRA_SUPPRESS_TERMS_AND_PRIVACY_POLICY)
                        )
                );
            }
        }
        logs.add("extraOptions", jsonExtraOptions);

        return logs;
    }

    /**
     * Shown instead of launching when there is no connection. It has a single OK button with no
     * callback, so nothing further happens after it closes.
     */
    private void showNoInternetDialog(Context context) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
        builder.positiveText(android.R.string.ok);
        builder.positiveColor(ContextCompat.getColor(context, R.color.fuji_black));
        builder.content(R.string.no_internet_upload_failure);
        builder.build().show();
    }
}
