/*
 * Hosts the web storefront in a WebView and acts as its native side. onCreateHelper reads and
 * validates the launch Intent extras, builds the upload lists and loads the page for the chosen
 * environment. Once the page finishes loading, SPAWebViewClient hands it an init JSON object
 * through fromAppInit2. From then on the page calls into the WebAppInterface bridge registered as
 * "Android", and the activity answers by evaluating fromApp… JavaScript functions on the UI
 * thread. Images live in the shared images list: thumbnails go through a ThumbnailGenerationQueue,
 * and uploads run as SPAUploadTask instances whose success and error callbacks start the next
 * task, with prioritized checkout images first. Dialogs are coordinated by canShowDialog and
 * dismissAllDialogsBut, which also set mShouldDisableWebview to block touches, exit paths call
 * finishActivityWithSDKStatus, and payments are passed to Braintree's PayPal flow or the Square
 * Reader SDK.
 */
package com.elsadex.libs.spa;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import com.afollestad.materialdialogs.MaterialDialog;
import com.elsadex.libs.spa.adapters.ImageTrayAdapter;
import com.elsadex.libs.spa.handlers.BraintreeCheckoutHandler;
import com.elsadex.libs.spa.listeners.AddMorePhotosListener;
import com.elsadex.libs.spa.listeners.BraintreeCheckoutListener;
import com.elsadex.libs.spa.listeners.DragEventListener;
import com.elsadex.libs.spa.listeners.ImageTrayDragListener;
import com.elsadex.libs.spa.listeners.SPAThumbnailTaskListener;
import com.elsadex.libs.spa.listeners.SPAUploadTaskListener;
import com.elsadex.libs.spa.models.FFUploadPhase;
import com.elsadex.libs.spa.models.PaymentType;
import com.elsadex.libs.spa.utils.SPAUploadTask;
import com.elsadex.libs.spa.utils.ThumbnailGenerationQueue;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.squareup.sdk.reader.core.CallbackReference;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import org.json.JSONArray;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import com.example.ffimagepicker.models.ImageSource;
import com.elsadex.libs.spa.listeners.CartItemListener;
import com.elsadex.libs.spa.models.CartItemDetails;
import com.elsadex.libs.spa.models.ImageRequest;
import com.elsadex.libs.spa.models.spaApi.SPALogRequest;
import com.elsadex.libs.spa.utils.SPAHelper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import android.support.v7.widget.LinearLayoutManager;
import android.view.ViewGroup;
import com.elsadex.libs.spa.listeners.NewPauseOnScrollListener;
import com.elsadex.libs.spa.models.LocationFixFailReason;
import com.nostra13.universalimageloader.core.ImageLoader;
import java.math.BigDecimal;
import java.util.Comparator;
import org.json.JSONException;
import org.json.JSONObject;
import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import com.afollestad.materialdialogs.DialogAction;
import com.elsadex.libs.spa.models.FFUserInfo;
import com.elsadex.libs.spa.utils.SPAAdressHelper;
import io.card.payment.CreditCard;
import com.elsadex.libs.spa.models.FFImageUploadStatus;
import com.elsadex.libs.spa.utils.CustomFFImageSerializer;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.utils.StorageUtils;
import java.io.File;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.support.v4.app.ActivityCompat;
import android.webkit.JavascriptInterface;
import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.example.ffimagepicker.FFAlbumsViewActivity;
import com.elsadex.libs.spa.handlers.PayPalCheckoutHandler;
import com.elsadex.libs.spa.models.BraintreeStatus;
import com.google.gson.JsonPrimitive;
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
import com.squareup.sdk.reader.core.Result;
import com.squareup.sdk.reader.core.ResultError;
import io.card.payment.CardIOActivity;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import android.provider.ContactsContract;
import com.elsadex.libs.spa.utils.ContactPermissionHelper;
import com.google.gson.JsonElement;
import java.util.Arrays;
import java.util.Calendar;
import com.google.gson.JsonArray;
import java.net.URL;
import java.net.URLDecoder;
import java.util.LinkedList;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.res.AssetManager;
import android.graphics.Rect;
import android.support.annotation.ColorInt;
import android.support.v7.app.ActionBar;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import com.elsadex.libs.spa.utils.ClassUtil;
import java.io.IOException;
import java.io.InputStream;

public class FujifilmSPASDKActivity extends AppCompatActivity implements SPAUploadTaskListener, SPAThumbnailTaskListener, ImageTrayDragListener, AddMorePhotosListener, BraintreeCheckoutListener, ToolbarManager.ToolbarManagerEventHandler
{
    /**
     * Registered in onCreateHelper for ACTION_DATA_RESPONSE local broadcasts. imagesAddedToCart
     * sends ACTION_REQUEST_DATA_FOR_UPLOAD carrying EXTRA_REQUEST_DATA_FOR_UPLOAD_IMAGES and
     * INTERNAL_ADDING_FROM, and onNewIntent's COMPLETED_IMAGES branch reads those same keys, so a
     * reply that carries them ends in onReceivedCompletedImages.
     */
    private final BroadcastReceiver mAdditionalDataResponseBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A broadcast without an action is ignored here, so the equals call below never runs
            // on null.
            if (action == null)
                return;

            if (action.equals("ACTION_DATA_RESPONSE")) {
                // Reuses onNewIntent so broadcast replies and real new intents share one
                // dispatcher. Because it is called directly rather than by the system, the
                // activity's current Intent (getIntent) is not replaced by this one.
                FujifilmSPASDKActivity.this.onNewIntent(intent);
            }
        }
    };

    // Shows the server unavailable message if the web site has not finished loading in time
    private final class webViewLoadTimeoutTask extends TimerTask
    {
        /**
         * Runs on the Timer's own background thread 20000 ms after onCreateHelper starts the load.
         * The first onPageFinished cancels the timer, so in practice this fires only for a page
         * that has not finished in time, and putUpMessage posts its UI work to the UI thread
         * itself.
         */
        @Override
        public void run()
        {
            if (!webSiteDidFinishLoading)
                putUpMessage(FFSDKStatusCode.SERVER_UNAVAILABLE);
        }
    }

    /**
     * Permission request codes; onRequestPermissionsResult switches on them, so the three values
     * must stay distinct from each other.
     */
    final private static int REQUEST_READ_CONTACTS = 100;
    final private static int REQUEST_ACCESS_LOCATION = 200;
    final private static int REQUEST_ACCESS_CAMERA = 300;

    /**
     * Extra key that carries the page's addingFrom value through the host round trip; onNewIntent
     * and imagesAddedToCart use the same literal, and the value ends up in
     * fromAppImagesAddedToCart.
     */
    final private static String INTERNAL_ADDING_FROM = "INTERNAL_ADDING_FROM";

    /**
     * Request code for the card.io scan activity, matched in onActivityResult; it must differ from
     * CONTACT_PICKER (2) since both results arrive in the same method.
     */
    final private static int CARD_IO_SCAN_REQUEST_CODE = 12398;

    /**
     * Values of Settings.Secure.LOCATION_MODE in the platform's order, from off to high accuracy;
     * getLocationMode returns one of these or -1 when the setting is missing.
     */
    final private static int LOCATION_MODE_OFF = 0;
    final private static int LOCATION_MODE_SENSORS_ONLY = 1;
    final private static int LOCATION_MODE_BATTERY_SAVING = 2;
    final private static int LOCATION_MODE_HIGH_ACCURACY = 3;

    /**
     * Picker limit used when the page passes -1 for "no limit"; showImagePickerForImages
     * substitutes it before starting the built-in picker.
     */
    final private static int IMAGE_LIMIT = 100;

    /**
     * Taken from the APIKEY extra; sent to the page in the init data and passed to SPAServicesAPI
     * and to each SPAUploadTask created in this class.
     */
    private String apiKey;
    /**
     * Chooses the page URL and the files endpoint, turns on WebView content debugging outside
     * Production, and selects the Stage-specific upload failure messages in onErrorUploadingImage.
     */
    private FujifilmSPA.SdkEnvironment mSdkEnvironment;

    // This is the User ID of the person logging in
    private String userID; // should never be null, can be empty

    // The list of images that will be uploaded
    private List<FFImage> images = Collections.synchronizedList(new ArrayList<>());

    // The list of images are imported from preserved cart in web view
    private final ArrayList<FFImage> imagesFromPreservedCart = new ArrayList<>();

    // promo code
    private String promoCode;

    // showWelcomeScreen
    private boolean mShowWelcomeScreen;

    // launch link
    private String launchLink;

    // The flag to indicate if user back should exit dialog be suppressed
    private boolean suppressExitDialogOnBack;

    // Whether the user already has items in the cart.
    private boolean mHasCartItems;

    // Flag to see if the thumbnail should be pulled from the file system or returned as a return object through a broadcast receiver.
    private boolean useBroadcastForThumbnail;

    // Flag to see if the preview image (in the lightbox) should be returned through a broadcast receiver.
    private boolean useBroadcastForPreview;

    // terms of service
    private boolean suppressTermsAndPrivacyPolicy;

    // service api
    private SPAServicesAPI servicesAPI;

    // log
    private SPALogQueue logQueue;
    /**
     * Null when onCreateHelper builds the log queue; init(String) later sets it from the page's
     * settings and pushes it to the queue.
     */
    private String minLogLevel;

    /**
     * Set name from the last picker request; onImagePickerFinished adds picked images to this set,
     * and the value PHOTOBOOK changes how existing images are matched.
     */
    private String newImageSet;
    /**
     * Comma-separated positions in images that the page marked as pre-selected for the picker.
     */
    private String currentSelectedImages;
    /**
     * Registered in onResume and unregistered in onPause for connectivity changes; it shows or
     * dismisses lostConnectionDialog.
     */
    private NetworkStateReceiver receiver;
    /**
     * Current upload batch; onSuccessUploadingImage removes finished images from it and
     * startNextBatchOfUploads appends mImagesToUploadNext to it.
     */
    private List<FFImage> mImagesToUpload;
    /**
     * Images queued for the following batch; startNextBatchOfUploads moves them into
     * mImagesToUpload and clears this list.
     */
    private List<FFImage> mImagesToUploadNext;
    /**
     * Positions in images, kept as strings, that the page is checking out with; set by
     * checkOutWithImagesInCart and parsed with Integer.parseInt when used.
     */
    private List<String> mImagesToCheckout;
    /**
     * Images that upload before the rest, keyed by unique identifier in insertion order.
     * startUploadToSPA and onSuccessUploadingImage take from it first, and while the user is
     * checking out, its becoming empty triggers onFinishedUploadingImagesInCart.
     */
    private LinkedHashMap<String, FFImage> mPrioritizedImages;
    private WebView webView;

    /**
     * The WebView's touch listener returns this value, so true swallows every touch. canShowDialog
     * sets it and each dialog's dismiss listener clears it again.
     */
    private boolean mShouldDisableWebview = false;
    /**
     * Paused while the image tray is visible and resumed when it is hidden; onDestroy destroys it
     * and sets it to null.
     */
    private ThumbnailGenerationQueue mThumbnailQueue;
    /**
     * Incremented for each success that onSuccessUploadingImage handles; logged against
     * mTotalImageCount when uploads have been cancelled.
     */
    private int mImageUploadCount = 0;

    /**
     * Set by orderComplete from the page and returned as the extra message when the SDK closes
     * with ORDER_COMPLETE.
     */
    private String orderId = "";

    /**
     * Kept from openAddressPicker so the contact-picker result and the contacts permission
     * callback can reuse it; sent back as the second argument of fromAppGetContactInfo.
     */
    private String mAddressType;

    /**
     * Set to this at the start of onCreateHelper; finishActivityWithSDKStatus falls back to this
     * when it is still null before broadcasting.
     */
    private Context mContext;

    /**
     * The one bridge instance exposed to the page as "Android"; the activity also calls it
     * directly, e.g. getHiResImageData after a tray drag and showHideProcessing2 after payments.
     */
    private final WebAppInterface webAppInterface = new WebAppInterface();

    /**
     * Request code for the contacts picker started from openAddressPicker.
     */
    private final static int CONTACT_PICKER = 2;

    // Dismiss toolbar edit mode when back button is pressed on Initial Page
    private boolean isInitialPage = true;

    // Is it used to hide Upload/Delete button when back button is pressed in
    // the Add More Photo page
    private boolean shouldHideHeaderButtons = false;

    private static final String TAG = "fujifilm.spa.sdk";
    /**
     * Log tag for messages from the page's console.
     */
    private final static String TAG_WEBVIEW = "fujifilm.spa.webview";

    /**
     * Set by checkOutWithImagesInCart and cleared by onFinishedUploadingImagesInCart; while true,
     * the upload that empties mPrioritizedImages reports the cart images to the page.
     */
    private boolean mIsUserCheckingOut;

    /**
     * NOT_STARTED or COMPLETE means no batch is running, so newly added cart images start a batch
     * right away; startUploadToSPA sets IN_PROGRESS and onSuccessUploadingImage moves it on.
     */
    private FFUploadPhase mUploadsPhase;

    /**
     * Once true, onSuccessUploadingImage ignores every further result; set by the page through
     * shouldCancelUpload and by finishActivityWithSDKStatus.
     */
    private boolean mShouldCancelUpload;

    private boolean webSiteDidFinishLoading = false; // initially is not yet loaded

    /**
     * Indeterminate spinner shown while the page reports processing; initDialogs gives it a
     * back-key handler that mirrors onBackPressed, since back presses go to the dialog while it is
     * up.
     */
    private Dialog pleaseWaitDialog;
    /**
     * Rebuilt each time showHideTextProcessing shows it, with the page's title and text.
     */
    private Dialog progressDialogWithText;
    private MaterialDialog cancelDialog;
    private MaterialDialog lostConnectionDialog;
    private MaterialDialog fatalErrorDialog;
    /**
     * Set before the fatal dialog is posted to the UI thread so that a second putUpMessage in
     * between does not post another one; cleared when the dialog is dismissed.
     */
    private boolean mIsShowingFatalErrorDialog;
    /**
     * Last dialog built by showAlert from the page's JSON; each new alert replaces and dismisses
     * the previous one.
     */
    private MaterialDialog mShowAlertDialog;

    /**
     * Location, camera and storage dialogs are built once in initDialogs and shown from
     * onGetLocationFail, onCameraAccessFail and onRestoreInstanceState.
     */
    private MaterialDialog mLocationServicesGPSOnlyDialog;
    private MaterialDialog mLocationServicesDisabledDialog;
    private MaterialDialog mLocationPermissionDeniedDialog;
    private MaterialDialog mLocationFixErrorDialog;
    private MaterialDialog mStoragePermissionDeniedDialog;
    private MaterialDialog mCameraPermissionDeniedDialog;

    /**
     * Name of the JavaScript global for the bridge; onDestroy, putUpMessage and
     * onRestoreInstanceState remove the interface by the same literal, so a rename must change all
     * of them.
     */
    private static final String WEB_APP_INTERFACE_NAME = "Android";

    /**
     * Each upload task started is added here so cancelAllAsyncTasks can cancel running ones and
     * startUploadToSPA can count unfinished ones against its concurrency cap.
     */
    private ArrayList<SPAUploadTask> mUploadTasks;

    /**
     * Set by the page. It stops back presses from calling fromAppGoBack, and while the toolbar
     * title is Checkout it makes the spinner's back-key handler leave the key unconsumed.
     */
    private boolean mDisableBackButton;

    /**
     * When true, onToolbarExitPressed returns without doing anything.
     */
    private boolean mDisableCancelButton;

    /**
     * Image count sent to the page in the init data; recomputed when images change, and raised
     * when an upload finishes for an image that was only in the next batch.
     */
    private int mTotalImageCount;

    /**
     * Options for mid-res loads in generateMidResImage: exact scaling and no EXIF rotation,
     * separate from the default tray options set in initImageLoader.
     */
    private DisplayImageOptions mDisplayImageOptions;

    /**
     * Started in onCreateHelper; cancelled by the first onPageFinished and in onDestroy.
     */
    private Timer mWebViewLoadTimeoutTimer;

    /**
     * Created for each getGPSCoordinates request that has no fresh cached fix; cancelled when a
     * fix arrives, by its own timeout task and in onDestroy.
     */
    private Timer mLocationRequestTimeoutTimer;

    /**
     * Minimum mid-res size: the screen size in pixels, but never below 1500 each way;
     * generateMidResImage halves an image until both sides fit these.
     */
    private int mTargetMidresHeight;

    private int mTargetMidresWidth;

    /**
     * Files endpoint of the chosen environment; passed to each SPAUploadTask.
     */
    private String mSPAFilePostEndpoint;

    /**
     * Obtained in getGPSCoordinates; stays null until the page asks for a location, which is why
     * onDestroy checks it before removing updates.
     */
    private LocationManager mLocationManager;

    /**
     * Zero time and zero distance ask providers for updates as often as they can; the listener
     * removes itself after the first fix anyway.
     */
    static final private int LOCATION_REFRESH_TIME = 0;

    static final private float LOCATION_REFRESH_DISTANCE = 0;

    /**
     * A cached fix younger than this (120000 ms) is sent to the page at once instead of requesting
     * new updates.
     */
    static final private int TWO_MINUTES = 1000 * 60 * 2;

    /**
     * Set by the listener on a fix; locationRequestTimeoutTask reports a failure only while it is
     * still false.
     */
    private boolean mGotLocationResult;

    /**
     * From SHOULD_RETAIN_USER_INFO, default true; when false, stored shipping and billing info are
     * removed at start and saveData refuses to store them.
     */
    private boolean mShouldRetainAddressUserInfo;

    /**
     * Preference keys; the same literals are also written out directly elsewhere in this class, so
     * a rename must change those as well.
     */
    final private static String FUJIFILM_SPA_SHIPPING_INFO = "FujifilmSPAShippingInfo";

    final private static String FUJIFILM_SPA_BILLING_INFO = "FujifilmSPABillingInfo";

    final private static String FUJIFILM_SPA_PREFERRED_STORES = "FujifilmSPAPreferredStore";

    final private static String FUJIFILM_SPA_INCOMING_ORDER = "FujifilmOrder";

    private final static String FUJIFILM_SPA_SEEN_WELCOME_POPUP = "FujifilmSPASeenWelcomePopup";

    /**
     * Horizontal image tray under the WebView; hidden until the page calls shouldShowImageTray.
     */
    private RecyclerView mRecyclerView;

    private ImageTrayAdapter mAdapter;

    private RecyclerView.LayoutManager mLayoutManager;

    /**
     * Set on the WebView while resumed and removed in onPause; it reports drops from the tray
     * through onDragComplete.
     */
    private DragEventListener mDragListener;

    /**
     * Single aperture rectangle from the page, in the page's CSS pixels; onDragComplete divides
     * the drop point by the display density before comparing with it.
     */
    private float mFromWebApertureX;

    private float mFromWebApertureY;

    private float mFromWebApertureWidth;

    private float mFromWebApertureHeight;

    /**
     * Several aperture rectangles, each with x, y, w, h and id; when it holds more than one entry,
     * onDragComplete uses it instead of the single rectangle.
     */
    private JSONArray mFromWebBoundsOfApertures;

    /**
     * Inset id of the single aperture, passed to getHiResImageData when a drop lands inside it.
     */
    private String mInsetID;

    /**
     * Tray column counts: 6 at densities up to 160 dpi and 5 above; setupImageTray divides the
     * screen width by this to size items, e.g. 1080 px / 5 = 216 px.
     */
    private static final int IMAGE_TRAY_SPAN_MDPI = 6;

    private static final int IMAGE_TRAY_SPAN_NON_MDPI = 5;

    /**
     * -1 means no error; any other value is added to the result Intent as PROMO_ERROR when the SDK
     * closes.
     */
    private int promoError = -1;

    /**
     * False only when ADD_MORE_PHOTOS_DISABLED is present and true. It is passed to the tray
     * adapter and the page, and when false with no images and no broadcast picker, the SDK ends
     * with NO_VALID_IMAGES.
     */
    private boolean mShouldShowAddMorePhotosButton;

    /**
     * When true, the picker is requested from the host by broadcast instead of opening
     * FFAlbumsViewActivity.
     */
    private boolean mShouldUseBroadcastPicker;

    /**
     * Page to open first; sent unchanged in the init data.
     */
    private String mInitialPage;

    private String prerenderedUrlRoot = "https://stage.webservices.photoservices.example/imagebank/spaprerendered";

    /**
     * True when EXTRA_PRERENDERED_ORDER is present; setupExtraData then adds that order to the
     * startup data.
     */
    private boolean mHasPreRenderedItems;

    // Asset counts used for prerendered items
    private int[] prerenderedAssetCounts = {1, 1, 2, 12};

    /**
     * Next value for FFImage.index. It only ever increases, so indices stay unique across images
     * added over time, even after the images list is replaced.
     */
    private int highestImageIndex = 0 ;

    /**
     * False while the host holds images back (EXTRA_WAIT_FOR_IMAGES); becomes true when the host
     * sends INITIAL_IMAGE_THUMBNAILS. After startup it is read and written under mInitWaitLock.
     */
    private boolean mShouldInitiateThumbnails;

    /**
     * Set when the page's init arrived before the host's images; onReceivedThumbnailImages then
     * starts the thumbnails itself.
     */
    private boolean mWaitingForInit;

    private final Object mInitWaitLock = new Object();

    /**
     * Serializes onSuccessUploadingImage's changes to the upload lists, since several upload tasks
     * can report back.
     */
    private final Object mUploadQueueLock = new Object();

    /**
     * Gate for startUploadToSPA: when false, a call only sets mWaitingToUpload, and
     * onReceivedCompletedImages later opens the gate and resumes. Both flags change under
     * mUploadWaitLock.
     */
    private boolean mShouldStartUploading;

    private boolean mWaitingToUpload;

    private final Object mUploadWaitLock = new Object();

    /**
     * Built in initToolbar; back and exit taps come back through the ToolbarManagerEventHandler
     * methods.
     */
    private ToolbarManager toolbarManager;

    /**
     * A getHiResImageData call deferred until preserved-cart images arrive from the host;
     * onReceivedExtraImagesFromCloud replays these.
     */
    class HiResRequest
    {
        public String uid;
        public int apertureIndex;
        public String insetId;
    }

    /**
     * True from the get-images-by-UIDs broadcast in getHiResForUniqueIdentifiers until
     * onReceivedExtraImagesFromCloud receives images; guarded by mCloudPreservedCartLock together
     * with the pending list.
     */
    private boolean mIsWaitingForPreservedCartImages = false;

    private final ArrayList<HiResRequest> pendingCloudHiResRequests = new ArrayList<>();

    private final Object mCloudPreservedCartLock = new Object();

    /**
     * Analytics values set by sendAnalytics' exit event and sent in the ACTION_EXIT broadcast when
     * the SDK finishes; an empty mExitPoint suppresses that broadcast.
     */
    private int mItemsPurchased = 0;

    private String mExitPoint = "";

    private String mPromoCodeUsed = "";

    private String mEntryPoint = "";

    private String mExitMethod = "";

    private String mDeliveryType = "";

    private String mPickupLocation = "";

    private int mAddressValidationErrors = 0;

    /**
     * Decides the exit method reported when finishing: back (0), done (1, only for ORDER_COMPLETE)
     * or cancel (2).
     */
    private boolean mExitedWithBack = false;

    /**
     * Makes sure fromAppGetUserImages with the initial list is sent only once, whether
     * onPageFinished or the page's init gets there first.
     */
    private boolean sentUserImagesToWebsite = false;

    /**
     * From EXTRA_USER_GROUP; URL-encoded into the init data when not empty.
     */
    private String mUserGroup = "";

    /**
     * Identifier of the image whose upload task was created most recently.
     */
    private String mLastUploadedImageID;

    /**
     * From EXTRA_URLS_ROTATED and EXTRA_BASE64S_ROTATED; sent in the init data and again on
     * getRotationFlags, where only true values are sent.
     */
    private boolean mURLSRotated = false;

    private boolean mBase64sRotated = false;

    /**
     * True when EXTRA_REQUEST_ADDITIONAL_DATA_FOR_UPLOADS is present, whatever its value; cart
     * images then go to the host first through ACTION_REQUEST_DATA_FOR_UPLOAD.
     */
    private boolean mRequestAdditionalDataForUploads;

    /**
     * Static, so isActive tells whether an instance has passed onStart without reaching onDestroy;
     * onStop leaves it set.
     */
    private static boolean mActive = false;

    /**
     * Per-instance counterpart of mActive; onGetLocationFail only reports while it is true.
     */
    private boolean mActivityActive = false;

    /**
     * Built by setupExtraData with preferred stores, optional shipping and billing info and an
     * optional prerendered order; sent to the page as extraData.
     */
    private JsonObject mStartupData;

    /**
     * Held while a PayPal checkout runs; finishedCheckout sets it back to null.
     */
    private BraintreeCheckoutHandler checkoutHandler;

    /**
     * Registered in startSquareCheckout and cleared in onCheckoutResult.
     */
    private CallbackReference squareCheckoutCallback;

    /**
     * Set by getPaymentData and used to label the payment result; set back to null after each
     * result.
     */
    private PaymentType paymentType;

    private boolean mIsPaused = false;

    /**
     * A picker request that arrives while paused is stored in these fields and replayed by
     * onResume.
     */
    private boolean mShouldShowImagePickerOnResume = false;

    private String mImagePickerImageIndices = null;
    private int mImagePickerImageLimit;
    private String mImagePickerImageSet;
    private String mImagePickerSelectedImages;

    /**
     * From EXTRA_CUSTOM_BRANDING_INFO or the default; used for the toolbar font, the tray adapter,
     * the picker's branding extras and the init data.
     */
    private FFBrandingInfo brandingInfo = null;

    // This is the JSON sent by the client to launch the SDK.
    private JsonObject sdkLaunchParamsJson = null;

    /**
     * Upload concurrency cap is max(2 × this, 10), e.g. 4 cores give 10 and 8 cores give 16.
     */
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * Builds any dialog still missing (initDialogs skips ones already built) and marks the
     * activity active.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        initDialogs();

        mActive = true;
        mActivityActive = true;
    }

    /**
     * Leaves mActive and mActivityActive set; only onDestroy clears them.
     */
    @Override
    public void onStop()
    {
        super.onStop();
    }

    public static boolean isActive()
    {
        return mActive;
    }

    public boolean isCurrentlyActive()
    {
        return mActivityActive;
    }

    /**
     * Does the one-time setup: reads and validates launch extras, builds the upload lists,
     * registers local receivers, configures and loads the WebView, starts the 20-second load timer
     * and builds the image tray. It returns early, after finishing the activity, for a CLOSE_SDK
     * request, no usable images, or a badly formatted user ID or promo code. The please-wait
     * dialog is shown before the intent is read and stays up until the page hides it.
     */
    private void onCreateHelper()
    {
        mContext = this;
        setContentView(R.layout.activity_web);
        // Identifiers seen so far; a later image with the same unique identifier is dropped and
        // the first one kept.
        HashSet<String> imageIdentifiers = new HashSet<>();

        Intent intent = getIntent();

        // The host can ask the SDK to shut down right away.
        if (intent != null && intent.getBooleanExtra("CLOSE_SDK", false))
        {
            // Nothing else has been set up yet, so the finish path runs with a null webView and no
            // upload tasks.
            finishActivityWithSDKStatus(FFSDKStatusCode.FATAL_ERROR);
            return;
        }

        // Dialogs must exist before pleaseWaitDialog.show below and before any finish path that
        // dismisses them.
        initDialogs();

        if (intent != null && intent.hasExtra("EXTRA_CUSTOM_BRANDING_INFO"))
        {
            brandingInfo = (FFBrandingInfo) intent.getSerializableExtra("EXTRA_CUSTOM_BRANDING_INFO");
            // A null value for the extra falls back to the default branding.
            if (brandingInfo == null)
                brandingInfo = FFBrandingInfo.getDefault();
        }
        else
        {
            brandingInfo = FFBrandingInfo.getDefault();
        }

        // Needs brandingInfo for the toolbar font, so it runs after the branding is read.
        initToolbar();
        pleaseWaitDialog.show();

        if (intent != null)
        {
            // Collects the images that pass the validity and duplicate checks; images is refilled
            // from it below.
            List<FFImage> tempImages = new ArrayList<>();
            mImagesToUpload = Collections.synchronizedList(new ArrayList<>());
            mImagesToUploadNext = Collections.synchronizedList(new ArrayList<>());
            mPrioritizedImages = new LinkedHashMap<>();
            mIsUserCheckingOut = false;
            mUploadsPhase = FFUploadPhase.NOT_STARTED;
            mShouldCancelUpload = false;
            mDisableBackButton = false;
            mDisableCancelButton = false;
            mGotLocationResult = false;
            mLastUploadedImageID = "";
            mWaitingForInit = false;
            mShouldInitiateThumbnails = true; // by default, always start registering thumbnails as soon as the images have been loaded.
            mWaitingToUpload = false;
            mShouldStartUploading = true;

            if (intent.hasExtra("EXTRA_WAIT_FOR_IMAGES"))
            {
                // True for EXTRA_WAIT_FOR_IMAGES means the host will send images later, so both
                // thumbnails and uploads wait.
                mShouldInitiateThumbnails = !((boolean) intent.getSerializableExtra("EXTRA_WAIT_FOR_IMAGES"));
                mShouldStartUploading = mShouldInitiateThumbnails; // Until told otherwise, we will wait to upload images until told to do so
            }

            // Only the presence of the extra is checked, so an extra set to false still turns this
            // on.
            mRequestAdditionalDataForUploads = intent.hasExtra("EXTRA_REQUEST_ADDITIONAL_DATA_FOR_UPLOADS");

            // True unless ADD_MORE_PHOTOS_DISABLED is present and true; e.g. absent gives true,
            // false gives true, true gives false.
            mShouldShowAddMorePhotosButton = !intent.hasExtra("ADD_MORE_PHOTOS_DISABLED") || !intent.getBooleanExtra("ADD_MORE_PHOTOS_DISABLED", false);
            mShouldUseBroadcastPicker = intent.hasExtra("USE_BROADCAST_PICKER") && intent.getBooleanExtra("USE_BROADCAST_PICKER", false);
            mHasPreRenderedItems = intent.hasExtra("EXTRA_PRERENDERED_ORDER");

            Log.d(TAG, String.format("onCreate: Should show add more photos: %s", mShouldShowAddMorePhotosButton ? "True" : "False"));

            if (intent.hasExtra("URIS"))
            {
                // The list from the extra is wrapped as synchronized; the loop below then keeps
                // only valid, unique images.
                images = Collections.synchronizedList((ArrayList<FFImage>)(intent.getSerializableExtra("URIS")));

            }

            synchronized (images)
            {
                // Each kept image gets the next index, is queued for upload and joins the GLOBAL
                // set, which filterByEnabled uses to show it in the tray; e.g. three images where
                // the third repeats the first end with indices 0 and 1.
                for(FFImage image : images)
                {
                    if (image.getIsValid() && !imageIdentifiers.contains(image.getUniqueIdentifier())) // Culling here is just a backup
                    {
                        imageIdentifiers.add(image.getUniqueIdentifier());

                        image.index = highestImageIndex++;
                        tempImages.add(image);
                        mImagesToUpload.add(image);

                        image.addUserImageSet("GLOBAL");
                    }
                }
            }

            // Refilling in place keeps the synchronized wrapper created above.
            images.clear();
            images.addAll(tempImages);

            mTotalImageCount = images.size();

            Log.d(TAG, "No of Total images: " + mTotalImageCount);

            // With no images, no add-more button and no broadcast picker, nothing could supply
            // images in this session, so the SDK ends right away.
            if (!mShouldShowAddMorePhotosButton && images.isEmpty() && !mShouldUseBroadcastPicker)
            {
                finishActivityWithSDKStatus(FFSDKStatusCode.NO_VALID_IMAGES);
                return;
            }

            apiKey = intent.getStringExtra("APIKEY");

            mSdkEnvironment = (FujifilmSPA.SdkEnvironment) intent.getSerializableExtra("ENVIRONMENT");

            // A missing user ID becomes empty, which the checks below accept.
            userID = intent.getStringExtra("USER_ID");
            if (userID == null) {
                userID = "";
            }

            // Defaults to true, so user info is kept unless the host says otherwise.
            mShouldRetainAddressUserInfo = intent.getBooleanExtra("SHOULD_RETAIN_USER_INFO", true);

            promoCode = intent.getStringExtra("PROMO_CODE");

            mInitialPage = intent.getStringExtra("EXTRA_INITIAL_PAGE");

            suppressExitDialogOnBack = intent.getBooleanExtra("EXTRA_SUPPRESS_EXIT_DIALOG_ON_BACK", false);

            suppressTermsAndPrivacyPolicy = intent.getBooleanExtra("EXTRA_SUPPRESS_TERMS_AND_PRIVACY_POLICY", false);

            try
            {
                // If the environment URL is malformed, the exception is only printed and
                // servicesAPI stays null.
                servicesAPI = new SPAServicesAPI(apiKey, mSdkEnvironment);
            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
            }

            logQueue = new SPALogQueue(servicesAPI, minLogLevel);

            if (intent.hasExtra("INTENT_LAUNCH_PARAM_LOG_MESSAGE"))
            {
                String jsonString = intent.getStringExtra("INTENT_LAUNCH_PARAM_LOG_MESSAGE");
                // The launch-parameter JSON must parse as an object; it is sent back to the page
                // as sdkLaunchParams.
                sdkLaunchParamsJson = new JsonParser().parse(jsonString).getAsJsonObject();
            }

            if (intent.hasExtra("ENTRY_POINT"))
                mEntryPoint = intent.getStringExtra("ENTRY_POINT");

            if (intent.hasExtra("EXTRA_URLS_ROTATED"))
                mURLSRotated = intent.getBooleanExtra("EXTRA_URLS_ROTATED", false);

            if (intent.hasExtra("EXTRA_BASE64S_ROTATED"))
                mBase64sRotated = intent.getBooleanExtra("EXTRA_BASE64S_ROTATED", false);

            if (intent.hasExtra("EXTRA_LAUNCH_LINK")) {
                launchLink = intent.getStringExtra("EXTRA_LAUNCH_LINK");
                // A trimmed link longer than 256 characters becomes empty; a missing extra also
                // gives an empty link below.
                if (launchLink != null){
                    launchLink = launchLink.trim();
                    if (launchLink == null || launchLink.length() > 256) {
                        launchLink = "";
                    }
                }
            }
            else
            {
                launchLink = "";
            }

            // Accepted only if each character is a letter, digit or underscore and there are at
            // most 50; e.g. "jane_doe42" passes, "jane.doe" fails. An empty ID passes, since the
            // pattern needs at least one character.
            if (userID != null && (userID.matches("^.*[^a-zA-Z0-9_].*$") || userID.contains(" ") || userID.length() > 50)) {
                finishActivityWithSDKStatus(FFSDKStatusCode.USERID_INVALID_FORMAT);
                return;
            }

            // Spaces are removed before the check, so "SAVE 10" passes as "SAVE10" while "SAVE-10"
            // fails; a missing code is not checked.
            if (promoCode != null && promoCode.replaceAll(" ", "").matches("^.*[^a-zA-Z0-9].*$")) {
                finishActivityWithSDKStatus(FFSDKStatusCode.PROMOCODE_INVALID_FORMAT);
                return;
            }

            if (intent.hasExtra("EXTRA_USER_GROUP"))
            {
                mUserGroup = intent.getStringExtra("EXTRA_USER_GROUP");
            }

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // When user info is not retained, stored shipping and billing entries are removed
            // before setupExtraData reads them, so none reach the page.
            if (!mShouldRetainAddressUserInfo)
            {
                SharedPreferences.Editor editor = preferences.edit();
                editor.remove(FUJIFILM_SPA_SHIPPING_INFO);
                editor.remove(FUJIFILM_SPA_BILLING_INFO);
                editor.apply();
            }

            // Runs after the removal above and before the page loads, so mStartupData is ready for
            // onPageFinished.
            setupExtraData(mShouldRetainAddressUserInfo, intent);

            mShowWelcomeScreen = checkShowTermsAndPrivacyPolicy(suppressTermsAndPrivacyPolicy, preferences);

            useBroadcastForThumbnail = intent.getBooleanExtra("EXTRA_SEND_BROADCAST_FOR_THUMBNAIL", false);
            useBroadcastForPreview = intent.getBooleanExtra("EXTRA_SEND_BROADCAST_FOR_PREVIEW", false);

            // The thumbnail receiver serves both thumbnail and preview responses, so it is
            // registered if either uses broadcasts; onDestroy unregisters under the same
            // condition.
            if (useBroadcastForThumbnail || useBroadcastForPreview) {
                IntentFilter broadcastFilter = new IntentFilter();
                broadcastFilter.addAction("ACTION_GET_IMAGE_RESPONSE");
                LocalBroadcastManager.getInstance(this).registerReceiver(mThumbnailBroadcastReceiver, broadcastFilter);
            }

            // Registered on every launch that reaches this point, unlike the thumbnail receiver.
            IntentFilter additionalDataReceivedBroadcastFilter = new IntentFilter();
            additionalDataReceivedBroadcastFilter.addAction("ACTION_DATA_RESPONSE");
            LocalBroadcastManager.getInstance(this).registerReceiver(mAdditionalDataResponseBroadcastReceiver, additionalDataReceivedBroadcastFilter);

            // Reads the count stored by updateCartItemCount; an empty userID always gives false
            // because the preference is not read then.
            mHasCartItems = !userID.isEmpty() && preferences.getInt(userID + "cartCount", 0) > 0;

            // Initialize the thumbnail queue and keep it paused for now.
            mThumbnailQueue = new ThumbnailGenerationQueue(useBroadcastForThumbnail ? 3 : 1, useBroadcastForThumbnail, this);
            // Three workers are used when the host supplies thumbnails by broadcast and one when
            // they are made locally; startCreatingBase64Thumbnails resumes the queue.
            mThumbnailQueue.pause();

            webView = (WebView) findViewById(R.id.webView);
            // The cache is cleared and caching turned off, so each launch fetches the page fresh
            // from the server.
            webView.clearCache(true);
            // JavaScript runs both the page and the bridge; DOM storage lets the page keep its own
            // state in localStorage.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

            // Production pages hold the user's session and payment data, so only Stage and Preview
            // can be inspected.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && mSdkEnvironment != FujifilmSPA.SdkEnvironment.Production)
                WebView.setWebContentsDebuggingEnabled(true);

            webView.setWebChromeClient(new WebChromeClient()
            {
                // Forwards page console output to logcat under TAG_WEBVIEW; returning true marks
                // the message as handled.
                public boolean onConsoleMessage(ConsoleMessage cm) {
                    Log.d(TAG_WEBVIEW, cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());
                    return true;
                }
            });
            // Handles the icon font, non-http links, load errors and the init handshake; see
            // SPAWebViewClient.
            webView.setWebViewClient(new SPAWebViewClient());

            // A host's photo URL may be plain http, so such images still show; plain-http
            // scripts, which could reach the bridge, don't load.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            // Each public @JavascriptInterface method of webAppInterface becomes callable from the
            // page as Android.<name>, on a WebView background thread, which is why most of them
            // post their work to the UI thread.
            webView.addJavascriptInterface(webAppInterface, WEB_APP_INTERFACE_NAME);

            String webviewURL;
            // Stage, Production and otherwise Preview each pair a page URL with a files endpoint;
            // a null environment falls through to Preview.
            if (mSdkEnvironment == FujifilmSPA.SdkEnvironment.Stage)
            {
                webviewURL =  "https://stage.webservices.photoservices.example/spa/SDK";
                mSPAFilePostEndpoint = "https://stage.webservices.photoservices.example/spa/v3/Files";
            }
            else if (mSdkEnvironment == FujifilmSPA.SdkEnvironment.Production)
            {
                webviewURL = "https://webservices.photoservices.example/spa/sdk/v4";
                mSPAFilePostEndpoint = "https://webservices.photoservices.example/spa/v3/Files";
            }
            else
            {
                // preview
                webviewURL = "https://preview.webservices.photoservices.example/spa/sdk/v4";
                mSPAFilePostEndpoint = "https://preview.webservices.photoservices.example/spa/v3/Files";
            }

            // On Stage, a stage build flavor may replace the page URL with a non-blank DEV_ID
            // extra; the files endpoint stays as chosen above.
            if (mSdkEnvironment == FujifilmSPA.SdkEnvironment.Stage)
            {
                if ("stage".equals(BuildConfig.FLAVOR))
                {
                    String customDevUrl = intent.getStringExtra("DEV_ID");
                    if (customDevUrl != null && !TextUtils.isEmpty(customDevUrl.trim()))
                        webviewURL = customDevUrl.trim();
                    else
                        webviewURL = "https://stage.webservices.photoservices.example/spa/SDK";
                }
                else
                    webviewURL = "https://stage.webservices.photoservices.example/spa/SDK";
            }

            // Registered in onResume, which runs after this setup.
            receiver = new NetworkStateReceiver();

            // Initialize the image loader
            initImageLoader(this);

            mWebViewLoadTimeoutTimer = new Timer();
            // The first onPageFinished cancels this timer; if 20000 ms pass first,
            // webViewLoadTimeoutTask shows the server-unavailable message.
            mWebViewLoadTimeoutTimer.schedule(new webViewLoadTimeoutTask(), 20000L);

            webView.loadUrl(webviewURL);

            // Adding a touch listener so that we can block input when we need to
            webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning true consumes the event before the WebView sees it, which blocks
                    // the page while a dialog is up.
                    return mShouldDisableWebview;
                }
            });

            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // Mid-res targets are the screen size with a floor of 1500 px; e.g. a 1080 × 2340
            // screen gives 1500 × 2340.
            mTargetMidresWidth = metrics.widthPixels < 1500 ? 1500 : metrics.widthPixels;
            mTargetMidresHeight = metrics.heightPixels < 1500 ? 1500 : metrics.heightPixels;

            mDragListener = new DragEventListener(this);

            if (webView != null)
                webView.setOnDragListener(mDragListener);

            // Builds the tray for the full screen width; it stays hidden until the page asks for
            // it.
            setupImageTray(metrics.widthPixels);

            // Created last; cancelAllAsyncTasks treats null as nothing to cancel, which covers the
            // early returns above.
            mUploadTasks = new ArrayList<>();
        }
    }
    /**
     * A non-null saved state means the system is recreating the activity; setup is skipped here
     * and onRestoreInstanceState ends the SDK.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("fujifilm.spa.sdk", "onCreate");
        if (savedInstanceState != null) {
            return;
        }
        // Outside portrait orientation, delay the setup by one second
        if (getResources().getConfiguration().orientation != 1) {
            // The Handler is bound to the main looper, so onCreateHelper still runs on the UI
            // thread after the one-second delay.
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
     * Builds mStartupData. Preferred stores are kept as one encrypted JSON object keyed by store
     * key; when that entry decrypts to nothing, older per-prefix entries ending in the
     * preferred-store key are merged into it and then deleted. Shipping and billing info are added
     * only when retained, and a prerendered order is added when present.
     */
    private void setupExtraData(boolean shouldRetainAddressUserInfo, Intent intent) {
        mStartupData = new JsonObject();
        Security s = new Security(getApplicationContext());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String preferredStoreInfo = preferences.getString("FujifilmSPAPreferredStore", "");
        // The decrypt result goes through TextUtils.isEmpty, so null and empty both start the
        // merge below.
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
                // Matches keys that end with the preferred-store key but are not that key; the
                // prefix becomes the entry name, e.g. a key made of "user1" plus the suffix is
                // stored under "user1".
                if (!key.equals("FujifilmSPAPreferredStore") && key.endsWith("FujifilmSPAPreferredStore")) {
                    foundData = true;
                    keysToDelete.add(key);
                    String preferredStoreData = (String) data.get(key);
                    // Blank old values are deleted below but not carried over.
                    if (preferredStoreData != null && !preferredStoreData.trim().equals("")) {
                        JsonObject preferredStoreObj = new JsonParser().parse(preferredStoreData).getAsJsonObject();
                        preferredStores.add(key.replace("FujifilmSPAPreferredStore", ""), preferredStoreObj);
                    }
                }
            }
            SharedPreferences.Editor editor = preferences.edit();
            // The merged object, or "{}" when there was nothing to merge, is encrypted and written
            // back, so the next launch takes the decrypt branch instead.
            if (foundData) {
                for (int i = 0; i < keysToDelete.size(); i++) {
                    editor.remove(keysToDelete.get(i));
                }
                preferredStoreInfo = String.format(Locale.US, "%s", preferredStores);
            } else {
                preferredStoreInfo = "{}";
            }
            preferredStoreInfo = s.encrypt(preferredStoreInfo);
            editor.putString("FujifilmSPAPreferredStore", preferredStoreInfo);
            editor.apply();
        } else {
            preferredStores = new JsonParser().parse(preferredStoreInfo).getAsJsonObject();
        }
        mStartupData.add("FujifilmSPAPreferredStore", preferredStores);
        // A null decrypt result is skipped, and text that does not parse as a JSON object is
        // dropped by the empty catch, so one bad entry does not stop startup.
        if (shouldRetainAddressUserInfo) {
            String eShippingInfo = preferences.getString("FujifilmSPAShippingInfo", "");
            String shippingInfo = s.decrypt(eShippingInfo);
            if (shippingInfo != null) {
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
        if (mHasPreRenderedItems) {
            setupPreRenderedOrder(intent);
        }
    }

    /**
     * Serializes the prerendered order with a default Gson into the order slot of mStartupData;
     * any failure leaves it out without a message.
     */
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
     * Returns whether the welcome popup should show: false when suppressed, which also stores
     * "true" as seen, and otherwise true unless the stored value decrypts to exactly "true".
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
     * Reports the user's saved cart count (0 when none) to the callback immediately, on the calling thread.
     */
    public static void RetrieveCartItemCount(String originatorUserID, Context context, String apiKey,
            CartItemListener callback) {
        CartItemDetails details = new CartItemDetails();
        details.setmCartItemCount(PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(originatorUserID + FujifilmSPA.PRESERVED_CART_COUNT_SUFFIX_KEY, 0));
        callback.onCartItemDetailsFinished(details);
    }


    /**
     * Handles ACTION_GET_IMAGE_RESPONSE replies to the ACTION_GET_IMAGE requests sent by
     * getHiResImageData. The request object comes back in EXTRA_IMAGE_REQUEST with its
     * PreviewRequestMetadata, so the page's callback receives the same uid, aperture and inset it
     * asked for.
     */
    private final BroadcastReceiver mThumbnailBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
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

                // Only PREVIEW requests are handled; any other request type is ignored.
                switch (request.getRequestType()){
                    case ImageRequest.ImageRequestType.PREVIEW:{
                        final PreviewRequestMetadata metadata = (PreviewRequestMetadata)request.getMetadata();
                        // A Bitmap reply is encoded to base64 on the receiving thread and
                        // recycled; without one, a string reply goes to generateMidResImage on a
                        // background task.
                        if(intent.hasExtra("EXTRA_GENERATED_IMAGE")){
                            Bitmap image = intent.getParcelableExtra("EXTRA_GENERATED_IMAGE");
                            String base64OrPath = "";
                            if(image != null){
                                base64OrPath = SPAHelper.EncodeToBase64(image);
                            }
                            if(image != null){
                                // Recycled only after encoding, since the pixels are needed until
                                // then.
                                image.recycle();
                            }

                            // Arguments are uid, an empty hi-res URL, the base64 data, width,
                            // height, whether uid is a unique identifier, aperture index and inset
                            // id; uid and inset are escaped here because the escaped evaluator
                            // runs the script unchanged.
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
                            evaluateEscapedJavaScriptOnUIThread(fullUrl);
                        }else{
                            // AsyncTask.execute uses the serial executor, so several preview
                            // replies are processed one after another.
                            AsyncTask.execute(new Runnable() {
                                @Override
                                public void run() {
                                    String midResStr = intent.getStringExtra("EXTRA_GENERATED_IMAGE_STRING");
                                    if(midResStr == null){
                                        // A missing string becomes empty, which
                                        // generateMidResImage treats as a local path because it
                                        // does not start with http.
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

    /**
     * Dispatches on the first matching extra, in this order: picker images, completed images,
     * preserved-cart images, initial thumbnails, unavailable image ids, close request, picker
     * cancel. An intent that carries several of these extras only triggers the first.
     */
    @Override
    protected void onNewIntent(Intent intent) {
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
                // Each unavailable identifier gets its own page call; it is escaped here since the
                // escaped evaluator runs the script as is.
                String js = String.format(Locale.US, "fromAppImageNoLongerAvailableForUniqueIdentifier('%s')", escapeJavaScriptString(uniqueIdentifier));
                evaluateEscapedJavaScriptOnUIThread(js);
            }
        } else if (intent.hasExtra("CLOSE_SDK")) {
            // A missing STATUS_CODE defaults to FATAL_ERROR.
            int statusCodeInt = intent.getIntExtra("STATUS_CODE", FFSDKStatusCode.FATAL_ERROR.getValue());
            FFSDKStatusCode statusCode = FFSDKStatusCode.getErrorFromInt(statusCodeInt);
            finishActivityWithSDKStatus(statusCode);
        } else if (intent.hasExtra("EXTRA_CANCEL_IMAGE_PICKING")) {
            evaluateJavaScriptOnUIThread("fromAppImagePickerCanceled()");
        }
    }
    private void notifyWebsiteOfAddToCartFailure(){
        String js = "fromAppAddToCartFailure()";
        evaluateJavaScriptOnUIThread(js);
    }

    /**
     * Escapes a value for use inside a quoted JavaScript string literal: backslash, both quotes,
     * CR and LF get backslash escapes, while other control characters, the two Unicode line and
     * paragraph separators and angle brackets become a backslash-u escape with four hex digits,
     * e.g. "<" becomes the six characters backslash, u, 0, 0, 3, c. Returns null for null.
     */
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
     * Sends only the flags that are true; a false flag produces no call, so the page keeps what
     * the init data told it.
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
        // The host's list replaces images outright; each image gets a fresh index from
        // highestImageIndex, so indices never repeat earlier ones.
        images = completedImages;
        for (FFImage image : images) {
            image.index = highestImageIndex++;
            if (image.getUserImageSet().isEmpty()) {
                // The default user image set is "GLOBAL"
                image.addUserImageSet("GLOBAL");
            }
        }

        // The flag and the count are set together under mInitWaitLock, matching the check in
        // startCreatingBase64Thumbnails.
        synchronized (mInitWaitLock) {
            mShouldInitiateThumbnails = true;
            mTotalImageCount = images.size();
        }

        // If the page's init already arrived and found no images, thumbnails start from here
        // instead.
        if (mWaitingForInit) {
            startCreatingBase64Thumbnails();
        }
    }


    /**
     * Handles images that are ready to upload after being added to the cart. A null list means the
     * host could not supply them: the spinner is hidden, the page is told the add failed, an alert
     * is shown and an error is logged with the requested identifiers. Otherwise matching images
     * are given a URL and auth header if they lack one and are prioritized, the page is told the
     * add succeeded, and uploading starts when nothing is running or a start was waiting.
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

            // The log message includes the user ID and the device model so the failure can be
            // traced.
            String message = String.format("Failed to retrieve share from Examplecloud. User ID: %s. Device: %s.", userID, Build.MODEL);
            if (originallyRequestedImages != null) {
                // Any failure while listing identifiers only leaves them out of the message.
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

        HashMap<String, FFImage> imageHashMap = new HashMap<>();
        for (FFImage image : completedImages) {
            imageHashMap.put(image.getUniqueIdentifier(), image);
        }
        // Only images already in images are prioritized, so a completed image with no match there
        // is dropped; an image that already has a URL keeps it.
        for (FFImage image : images) {
            if (imageHashMap.containsKey(image.getUniqueIdentifier())){
                FFImage incomingImage = imageHashMap.get(image.getUniqueIdentifier());
                if(image.url == null){
                    image.url = incomingImage.url;
                    image.setAuthorizationHeader(incomingImage.getAuthorizationHeader());
                }
                mPrioritizedImages.put(image.getUniqueIdentifier(), image);
            }
        }
        String js = String.format(Locale.US, "fromAppImagesAddedToCart('%s')", escapeJavaScriptString(addingFrom));
        evaluateEscapedJavaScriptOnUIThread(js);

        // Opens the upload gate first: an earlier call that found it closed left mWaitingToUpload
        // set, and a finished or never-started phase needs a fresh batch.
        synchronized (mUploadWaitLock) {
            mShouldStartUploading = true;
        }

        if (mWaitingToUpload || mUploadsPhase == FFUploadPhase.COMPLETE || mUploadsPhase == FFUploadPhase.NOT_STARTED) {
            startNextBatchOfUploads();
        }
    }


    /**
     * Takes preserved-cart images the host fetched by identifier. Each is marked index -1,
     * prioritized and queued for a unique-id thumbnail; an upload batch starts if none is running,
     * and deferred hi-res requests are replayed under the lock. A null list leaves the waiting
     * flag set, so requests keep queuing.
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
                synchronized (mUploadWaitLock) {
                    mShouldStartUploading = true;
                }
                startNextBatchOfUploads();
            }

            synchronized (mCloudPreservedCartLock) {
                mIsWaitingForPreservedCartImages = false;

                // Since we now have the Cloud images, process any HiRes requests that were waiting for cloud images
                for (HiResRequest hrr : pendingCloudHiResRequests) {
                    // Replayed with isUniqueIdentifier true, the only kind of request that gets
                    // queued.
                    webAppInterface.getHiResImageData(hrr.uid, true, hrr.apertureIndex, hrr.insetId);
                }

                pendingCloudHiResRequests.clear();
            }
        }
    }

    /**
     * Carries a preview request's page-side parameters through the host broadcast and back; it is
     * Serializable because it travels inside an ImageRequest in an Intent extra.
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

    /**
     * Registered by showImagePickerForImages before the built-in picker opens and unregistered on
     * its first result, so each picker session gets one answer.
     */
    private final BroadcastReceiver mImagePickerBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("ALBUMS_ACTION_PHOTOS_SELECTED")) {
                LocalBroadcastManager.getInstance(FujifilmSPASDKActivity.this).unregisterReceiver(mImagePickerBroadcastReceiver);
                boolean userCancelled = intent.getBooleanExtra("EXTRA_USER_CANCELLED", false);
                if (userCancelled) {
                    evaluateJavaScriptOnUIThread("fromAppImagePickerCanceled()");
                    return;
                }
                // Keys are image paths and values their source. UNDEFINED entries are skipped, and
                // MULTIPLE matches both branches below and adds the path twice;
                // onImagePickerFinished then passes the list through removeDuplicates, which
                // relies on FFImage.equals.
                HashMap<String, ImageSource> imageSources = (HashMap<String, ImageSource>)intent.getSerializableExtra("ImagesToUpload");
                if (imageSources == null) {
                    return;
                }
                ArrayList<FFImage> outgoingImages = new ArrayList<FFImage>();
                for (String imagePath: imageSources.keySet()) {
                    ImageSource source = imageSources.get(imagePath);
                    if (source == ImageSource.UNDEFINED) {
                        continue;
                    }
                    if (source == ImageSource.PRETAG || source == ImageSource.MULTIPLE) {
                        FFImage ffImage = new FFImage(imagePath);
                        outgoingImages.add(ffImage);
                    }
                    if (source == ImageSource.LOCAL || source == ImageSource.MULTIPLE) {
                        FFImage ffImage = new FFImage(imagePath);
                        outgoingImages.add(ffImage);
                    }
                }
                onImagePickerFinished(outgoingImages);
            }
        }
    };
    /**
     * Merges a picker selection into images for the set named by newImageSet. Images already in
     * the set stay, images in other sets join it with a new order position, new images are
     * appended and queued for thumbnails, and set members left out of the selection leave the set.
     * The page then gets the new images, the full list and the selection, and the tray is
     * refreshed with the GLOBAL images.
     */
    private void onImagePickerFinished(ArrayList<FFImage> selectedImages) {
        Log.d("fujifilm.spa.sdk", String.format("Got %d images from the image picker", selectedImages.size()));
        // Images added or re-added are ordered after all existing ones; e.g. with 5 images the
        // first one added gets orderBy 5 and the next 6.
        int highestOrderBy = images.size();

        HashMap<String, FFImage> existingActive = new HashMap<>();
        HashMap<String, FFImage> existingInactive = new HashMap<>();

        synchronized (images) {
            // For PHOTOBOOK an existing image counts as already in the set only if it was picked
            // again and holds the set; the contains check uses FFImage equality to decide "picked
            // again".
            if (newImageSet.equals("PHOTOBOOK")) {
                for (FFImage image : images) {
                    if (selectedImages.contains(image) && image.getUserImageSet().contains(newImageSet)) {
                        existingActive.put(image.getUniqueIdentifier(), image);
                    } else {
                        existingInactive.put(image.getUniqueIdentifier(), image);
                    }
                }
            } else {
                for (FFImage image : images) {
                    if (image.getUserImageSet().contains(newImageSet)) {
                        existingActive.put(image.getUniqueIdentifier(), image);
                    } else {
                        existingInactive.put(image.getUniqueIdentifier(), image);
                    }
                }
            }

        }

        // Closes the upload gate, so startUploadToSPA waits until onReceivedCompletedImages
        // reopens it after the images are added to the cart.
        mShouldStartUploading = false;

        ArrayList<FFImage> uniqueSelectedImages = FujifilmSPASDKActivity.removeDuplicates(selectedImages);
        ArrayList<FFImage> imagesToBeAdded = new ArrayList<>();

        for (FFImage image : uniqueSelectedImages) {
            if (existingActive.containsKey(image.getUniqueIdentifier())) {
                // A non-empty source from the picker overrides the stored one.
                if (image.getImageSource() != null && !image.getImageSource().isEmpty()) {
                    existingActive.get(image.getUniqueIdentifier()).setImageSource(image.getImageSource());
                }
                // Removing it marks it as kept; whatever remains in existingActive afterwards
                // leaves the set below.
                existingActive.remove(image.getUniqueIdentifier());
            } else if (existingInactive.containsKey(image.getUniqueIdentifier())) {
                FFImage existing = existingInactive.get(image.getUniqueIdentifier());
                existing.addUserImageSet(newImageSet);
                existing.orderBy = highestOrderBy++;

                if (image.getImageSource() != null && !image.getImageSource().isEmpty()) {
                    existing.setImageSource(image.getImageSource());
                }
            } else {
                image.orderBy = highestOrderBy++;
                image.index = highestImageIndex++;
                image.addUserImageSet(newImageSet);
                images.add(image);
                imagesToBeAdded.add(image);

                if (mShouldStartUploading) {
                    mImagesToUploadNext.add(image);
                }
            }
        }

        // The selection is sent as a JSON array of unique identifiers, e.g. ["a","b"], in picker
        // order and including repeats.
        ArrayList<String> selectedImagesArrayList = new ArrayList<>();
        for (FFImage image: selectedImages){
            selectedImagesArrayList.add(image.getUniqueIdentifier());
        }
        String selectedImagesString = new Gson().toJson(selectedImagesArrayList);

        // Each copy in images with that identifier leaves the set, not only the first.
        for (FFImage wasActive : existingActive.values()) {
            for (FFImage imageToDeactivate : images) {
                if (imageToDeactivate.getUniqueIdentifier().equals(wasActive.getUniqueIdentifier())) {
                    imageToDeactivate.removeUserImageSet(newImageSet);
                }
            }
        }
        // The JSON sits inside single quotes, and evaluateJavaScriptOnUIThread doubles its
        // backslashes so escapes inside the JSON survive the string literal.
        String userImagesJsonString = serializeFFImages(imagesToBeAdded);
        String js = String.format(Locale.US, "fromAppGetUserImages('%s')", userImagesJsonString);

        evaluateJavaScriptOnUIThread(js);

        // The tray shows only GLOBAL images in orderBy order; sortAndNormalize also renumbers
        // orderBy on the shared image objects.
        List<FFImage> activeImages = filterByEnabled(sortAndNormalize(images));

        mTotalImageCount = images.size();
        mAdapter.updateImages(activeImages);

        String allImagesJsonString = serializeFFImages(images);
        // let web known about current photos
        js = String.format(Locale.US, "fromAppUpdateUserImages('%s')", allImagesJsonString);
        evaluateJavaScriptOnUIThread(js);

        // inform the web about added photos
        js = String.format(Locale.US, "fromAppImagesSelectedFromImagePicker('%s')", selectedImagesString);
        evaluateJavaScriptOnUIThread(js);

        // Only images that are new to the list need thumbnails; re-added ones already have them.
        if (imagesToBeAdded.size() > 0) {
            for (FFImage image : imagesToBeAdded) {
                mThumbnailQueue.enqueueImage(this, image, false);
            }
        }

        if (mShouldStartUploading) {
            startNextBatchOfUploads();
        }
    }

    /**
     * Keeps images in the GLOBAL set, in their given order; images the page removed from GLOBAL
     * vanish from the tray but stay in images.
     */
    private List<FFImage> filterByEnabled(List<FFImage> images) {
        List<FFImage> newImages = new ArrayList<>();
        for (FFImage image : images) {
            if (image.getUserImageSet().contains("GLOBAL")) {
                newImages.add(image);
            }
        }

        return newImages;
    }


    /**
     * Returns a copy sorted by orderBy with nulls first, then renumbers orderBy 0..n-1 on the
     * shared image objects, so the caller's list sees the new numbers too; e.g. orderBy values
     * null, 7, 3 become 0, 1, 2 in the order null, 3, 7.
     */
    private List<FFImage> sortAndNormalize(List<FFImage> images) {
        List<FFImage> arrayCopy = new ArrayList<FFImage>(images);

        Collections.sort(arrayCopy, new Comparator<FFImage>() {
            @Override
            public int compare(FFImage lhs, FFImage rhs) {
                Integer lhsOrderBy = lhs.orderBy;
                Integer rhsOrderBy = rhs.orderBy;
                if (lhsOrderBy == null) {
                    if (rhsOrderBy == null)
                        return 0;
                    return -1;
                }

                if (rhsOrderBy == null) {
                    return 1;
                }

                return lhsOrderBy - rhsOrderBy;
            }
        });

        for (int i = 0; i < arrayCopy.size(); i++) {
            arrayCopy.get(i).orderBy = i;
        }

        return arrayCopy;
    }


    /**
     * Index -1 marks an image the page knows only by unique identifier, so its upload is reported
     * with fromAppGetUploadedImageForUniqueIdentifier; it is also prioritized and kept in
     * imagesFromPreservedCart for lookups.
     */
    private void queuePendingUploadForMissingImage(FFImage image) {
        image.index = -1;
        mPrioritizedImages.put(image.getUniqueIdentifier(), image);
        imagesFromPreservedCart.add(image);
    }

    /**
     * Case-insensitive lookup, first in images and then in the preserved-cart images; returns null
     * when neither holds the identifier.
     */
    private FFImage getFFImagebyID(String uid) {
        for (FFImage img : images) {
            if (img.getUniqueIdentifier().equalsIgnoreCase(uid)) {
                return img;
            }
        }

        for (FFImage pImg : imagesFromPreservedCart) {
            if (pImg.getUniqueIdentifier().equalsIgnoreCase(uid)) {
                return pImg;
            }
        }

        return null;
    }

    /**
     * Sizes the tray height to one square item, screen width divided by the column count, e.g.
     * 1440 px at 5 columns gives 288 px. The adapter is built but not attached, and the tray stays
     * hidden until showHideImageTray shows it.
     */
    private void setupImageTray(int screenWidth) {
        int screenDensity = SPAHelper.GetScreenDesnsity(mContext);
        int spanCount = IMAGE_TRAY_SPAN_MDPI;
        if (screenDensity > 160) spanCount = IMAGE_TRAY_SPAN_NON_MDPI;
        int itemSize = screenWidth / spanCount;

        mRecyclerView = (RecyclerView) findViewById(R.id.imageTray);
        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);

        ViewGroup.LayoutParams params = mRecyclerView.getLayoutParams();
        params.height = itemSize;
        mRecyclerView.setLayoutParams(params);

        mAdapter = new ImageTrayAdapter(sortAndNormalize(images), itemSize, mShouldShowAddMorePhotosButton, this, useBroadcastForThumbnail, brandingInfo);
        mRecyclerView.setVisibility(View.GONE);
    }

    /**
     * Shows the tray at the height and top the page gives in CSS pixels, placing it with a bottom
     * margin; hiding detaches the adapter and clears the image loader's memory cache. The
     * thumbnail queue is paused while the tray shows and resumed when it is hidden.
     */
    private void showHideImageTray(boolean show, int height, int top) {
        if (show) {
            mRecyclerView.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams params = mRecyclerView.getLayoutParams();

            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) mRecyclerView.getLayoutParams();

            float scale = getResources().getDisplayMetrics().density;

            float webViewHeight = findViewById(R.id.webView).getHeight();
            // bottomMargin = WebView height − (top + height) × density; e.g. a 1600 px WebView
            // with top 500, height 100 and density 2 gives 1600 − 1200 = 400 px.
            int bottomMargin = (int) (webViewHeight - (top + height) * scale);

            // the px used from web is actually dp, so conversion to px is needed before we render it on screen.
            marginParams.setMargins(0, 0, 0, bottomMargin);

            // A new height rebuilds the adapter at that item size with only GLOBAL images; the old
            // adapter is detached before the new layout params apply, and the check below attaches
            // the new one.
            height = (int) (height * scale);
            if (params.height != height) {
                params.height = height;
                mRecyclerView.setAdapter(null);
                mRecyclerView.setLayoutParams(params);
                mAdapter = new ImageTrayAdapter(filterByEnabled(sortAndNormalize(images)), height, mShouldShowAddMorePhotosButton, this, useBroadcastForThumbnail, brandingInfo);
            }
            // Attaches the adapter whenever it is not already the one shown, including after a
            // hide set it to null.
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }
            // Each show sets one listener; hiding clears it.
            mRecyclerView.clearOnScrollListeners();
            mRecyclerView.addOnScrollListener(new NewPauseOnScrollListener(ImageLoader.getInstance(),
                    true, false));
        } else {
            mRecyclerView.clearOnScrollListeners();
            mRecyclerView.setAdapter(null);
            mRecyclerView.setVisibility(View.GONE);

            ImageLoader.getInstance().clearMemoryCache();
        }
        if (mThumbnailQueue != null) {
            if (show)
                mThumbnailQueue.pause();
            else
                mThumbnailQueue.resume();
        }
    }
    /**
     * Maps a drop from the tray onto the page's apertures. The drop point is converted from pixels
     * to the page's units by dividing by density; with several apertures the first one containing
     * the point wins and its index and id go to getHiResImageData, otherwise the single aperture
     * is used with index 0. position is used as an index into images, and -1 means no image. E.g.
     * density 3 and a drop at (300, 600) px gives (100, 200), inside an aperture at x 50, y 150, w
     * 100, h 100.
     */
    @Override
    public void onDragComplete(float x, float y, int position) {
        float scale = getResources().getDisplayMetrics().density;
        x /= scale;
        y /= scale;

        if (mFromWebBoundsOfApertures != null && mFromWebBoundsOfApertures.length() > 1) {
            for (int i = 0; i < mFromWebBoundsOfApertures.length(); i++) {
                try {
                    JSONObject bounds = mFromWebBoundsOfApertures.getJSONObject(i);
                    // Each rectangle overwrites the single-aperture fields, so after the loop they
                    // hold the last rectangle checked.
                    mFromWebApertureX = BigDecimal.valueOf(bounds.getDouble("x")).floatValue();
                    mFromWebApertureY = BigDecimal.valueOf(bounds.getDouble("y")).floatValue();
                    mFromWebApertureWidth = BigDecimal.valueOf(bounds.getDouble("w")).floatValue();
                    mFromWebApertureHeight = BigDecimal.valueOf(bounds.getDouble("h")).floatValue();
                    String insetID = String.valueOf(bounds.getString("id"));

                    if ((x >= mFromWebApertureX && x <= (mFromWebApertureX + mFromWebApertureWidth)) && (y >= mFromWebApertureY && y <= (mFromWebApertureY + mFromWebApertureHeight))) {
                        if (position != -1) {

                            webAppInterface.getHiResImageData(String.valueOf(position), false, i, insetID);
                        }
                        break;
                    }
                } catch (JSONException e) {
                    Log.d("fujifilm.spa.sdk", "JSON Exception: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        } else {
            if ((x >= mFromWebApertureX && x <= (mFromWebApertureX + mFromWebApertureWidth)) && (y >= mFromWebApertureY && y <= (mFromWebApertureY + mFromWebApertureHeight))) {
                if (position != -1) {

                    webAppInterface.getHiResImageData(String.valueOf(position), false, 0, mInsetID);
                }
            }
        }
    }

    /**
     * The tray's add button does not open the picker itself; it asks the page through
     * fromAppRequestImagesInCart.
     */
    @Override
    public void onAddMorePhotosTapped() {
        String js = "fromAppRequestImagesInCart()";

        evaluateJavaScriptOnUIThread(js);
    }
    /**
     * Runs 5000 ms after updates are requested, on the Timer thread; it reports an error only if
     * no fix arrived, then removes the listener and stops its own timer.
     */
    private final class locationRequestTimeoutTask extends TimerTask {
        @Override
        public void run() {
            Log.w("fujifilm.spa.sdk", "Location request timed out :(");
            if (!mGotLocationResult) {
                onGetLocationFail(LocationFixFailReason.ERROR);
            }
            stopLocationListener();
            mLocationRequestTimeoutTimer.cancel();
            mLocationRequestTimeoutTimer.purge();
        }
    }
    /**
     * Builds each shared dialog once, with a null check guarding each, so the second call from
     * onStart changes nothing already built. Each dismiss listener sets mShouldDisableWebview back
     * to false, undoing what canShowDialog set.
     */
    private void initDialogs() {
        if (cancelDialog == null) {
            MaterialDialog.Builder doubleDialogBuilder = new MaterialDialog.Builder(this);
            // Yes on the cancel dialog ends the SDK as USER_CANCELED; No only dismisses it.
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
            // Back presses while the spinner is up go to this dialog instead of onBackPressed, so
            // this listener handles back the same way. Returning false leaves the key unconsumed.
            pleaseWaitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode,
                                     KeyEvent event) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            if (isInitialPage) {
                                mExitedWithBack = true;
                                if (canShowDialog(cancelDialog)) {
                                    if (suppressExitDialogOnBack) {
                                        finishActivityWithSDKStatus(FFSDKStatusCode.USER_CANCELED);
                                    } else {
                                        cancelDialog.show();
                                    }
                                }
                            } else {
                                // During checkout with back disabled the key is left unconsumed;
                                // otherwise, when the WebView has history, the page's own back
                                // handling runs and the key is consumed.
                                if (mDisableBackButton && toolbarManager.getTitleText().equals("Checkout")) {
                                    return false;
                                }else if (!mDisableBackButton && webView.canGoBack()) {
                                    evaluateJavaScriptOnUIThread("fromAppGoBack()");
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
            // Buttons do not dismiss it; NetworkStateReceiver dismisses it when a connection
            // returns, and the exit button ends the SDK.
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
            // The indeterminate progress bar shows that the dialog is waiting for the network.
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
            mIsShowingFatalErrorDialog = false;

            // Showing the fatal dialog closes every other dialog; dismissing it clears
            // mIsShowingFatalErrorDialog.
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
            locationServicesGPSOnlyBuilder.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    try {
                        // Opens the location settings screen; if no activity handles that intent,
                        // the dialog simply closes.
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
                        // Opens this app's details page in settings so the user can grant location
                        // there.
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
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
            storagePermissionDeniedBuilder.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    // Without storage access the SDK cannot continue, so OK ends it with
                    // FATAL_ERROR.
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
     * A font resource id of -1 means no custom font; the manager gets this activity as its event
     * handler either way.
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
     * Shows lostConnectionDialog when connectivity is lost, unless it or the fatal dialog is
     * already up, and dismisses it once a connected network returns. A null active network counts
     * as disconnected.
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
     * Releases the JS bridge, the load and location timers, the location listener, receivers, the
     * thumbnail queue, running uploads and dialogs. ACTION_SDK_STOPPED is broadcast last, so
     * listeners hear it only after this cleanup.
     */
    @Override
    protected void onDestroy() {
        mActive = false;
        mActivityActive = false;

        Log.d("fujifilm.spa.sdk", "onDestroy");
        if (webView != null) {
            // After this the page can no longer reach the bridge methods during teardown.
            webView.removeJavascriptInterface("Android");
        }
        if (mWebViewLoadTimeoutTimer != null) {
            mWebViewLoadTimeoutTimer.cancel();
        }
        if (mLocationRequestTimeoutTimer != null) {
            mLocationRequestTimeoutTimer.cancel();
            mLocationRequestTimeoutTimer.purge();
        }
        // Only when a location request was made, since mLocationManager is assigned only in
        // getGPSCoordinates.
        if (mLocationManager != null && mLocationListener != null) {
            stopLocationListener();
        }
        // Same condition as the registration in onCreateHelper.
        if (useBroadcastForThumbnail || useBroadcastForPreview) {
            LocalBroadcastManager.getInstance(this)
                    .unregisterReceiver(mThumbnailBroadcastReceiver);
        }
        // LocalBroadcastManager ignores unregistering a receiver that is not registered, which
        // covers the picker receiver when no picker was opened.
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
     * Cancels, with interruption, only tasks in the RUNNING state; PENDING and FINISHED tasks and
     * null entries are left alone.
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
            // Unregistering throws IllegalArgumentException when the receiver is not registered;
            // the catch absorbs it.
            unregisterReceiver(receiver);
        } catch (Exception e) {

        }
        if (webView != null) {
            // The drag listener is removed while paused and set again in onResume.
            webView.setOnDragListener(null);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        mIsPaused = false;
        // A picker request made while paused is replayed here; the flag and indices are cleared so
        // it runs only once.
        if (mShouldShowImagePickerOnResume) {
            mShouldShowImagePickerOnResume = false;
            showImagePickerForImages(mImagePickerImageIndices, mImagePickerImageLimit, mImagePickerImageSet, mImagePickerSelectedImages);
            mImagePickerImageIndices = null;
        }
        super.onResume();
        // Network changes are watched only while the activity is resumed.
        registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        if (webView != null) {
            webView.setOnDragListener(mDragListener);
        }
    }

    /**
     * Handles the contacts picker, sending the chosen contact's address to the page, and the
     * card.io scan, sending number, expiry and CVV; other request codes do nothing here.
     */
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        if (reqCode == CONTACT_PICKER) {
            Log.d("fujifilm.spa.sdk", "We got contacts");
            if (resultCode == RESULT_OK) {
                Uri contactData = data.getData();
                // The last path segment of the contact URI is the contact id that SPAAdressHelper
                // looks up.
                String id = contactData.getLastPathSegment();

                FFUserInfo info = SPAAdressHelper.getContactInfo(id, this);

                sendUserInfo(info);
            }
        }

        // Result of the card.io credit card scan
        if (reqCode == CARD_IO_SCAN_REQUEST_CODE) {
            // A cancelled scan returns no data, and nothing is sent to the page.
            if (data == null) {
                return;
            }
            if (data.hasExtra("io.card.payment.scanResult")) {
                CreditCard scanResult = data.getParcelableExtra("io.card.payment.scanResult");

                evaluateJavaScriptOnUIThread(String.format(Locale.US, "fromAppCreditCardDetails('%s', %d, %d, '%s')",
                        scanResult.cardNumber, scanResult.expiryMonth,
                        scanResult.expiryYear, scanResult.cvv));
            }
        }
    }

    /**
     * A recreated activity is not rebuilt. The WebView is hidden; without storage permission the
     * storage dialog is shown, whose OK ends the SDK, and with it the bridge is detached and the
     * SDK ends with FATAL_ERROR. This runs after onStart, so initDialogs has already built the
     * dialog.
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
                        if (!webSiteDidFinishLoading && isInitialPage) {
                            webView.loadUrl("about:blank");
                        }
                    }

                    cancelAllAsyncTasks();

                    finishActivityWithSDKStatus(FFSDKStatusCode.FATAL_ERROR);
                }
            });
        }
    }
    /**
     * Order of handling: a custom toolbar left button takes the press; on the initial page the
     * exit dialog, or immediate USER_CANCELED when suppressed, applies, or FATAL_ERROR when
     * another dialog blocks it; on a page with hidden header buttons the SDK ends with
     * ORDER_COMPLETE; otherwise the page's fromAppGoBack runs unless back is disabled.
     */
    public void onBackPressed() {

        if(toolbarManager.isCustomLeftButton()) {
            toolbarManager.pressLeftButton();
            return;
        }

        if (isInitialPage) {
            mExitedWithBack = true;

            if (cancelDialog != null && canShowDialog(cancelDialog)) {
                if (suppressExitDialogOnBack) {
                    finishActivityWithSDKStatus(FFSDKStatusCode.USER_CANCELED);
                } else {
                    cancelDialog.show();
                }
            } else {
                finishActivityWithSDKStatus(FFSDKStatusCode.FATAL_ERROR);
            }
        } else {
            if (shouldHideHeaderButtons) {
                mExitedWithBack = true;
                finishActivityWithSDKStatus(FFSDKStatusCode.ORDER_COMPLETE, orderId);
            } else {
                if (!mDisableBackButton) {
                    String js = "fromAppGoBack()";

                    evaluateJavaScriptOnUIThread(js);
                }
            }
        }
    }

    /**
     * Dismisses every listed dialog except the one given; null dismisses them all. Keeping
     * cancelDialog also keeps both spinners up, so the confirmation shows over the current
     * progress.
     */
    private void dismissAllDialogsBut(Dialog dialog) {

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
     * Synchronized because both bridge threads and the UI thread call it. Returns true when none
     * of the checked dialogs other than the candidate is showing, and then also sets
     * mShouldDisableWebview, which the shown dialog's dismiss listener clears. The storage-denied
     * and GPS-only dialogs are not checked. E.g. with lostConnectionDialog up, asking for
     * cancelDialog returns false.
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
    /**
     * Called from the page's init. If the host has not delivered images yet, it records the wait
     * and returns, and onReceivedThumbnailImages calls it again. Otherwise it sends the image list
     * to the page once, enqueues each image and resumes the queue that has been paused since
     * onCreateHelper.
     */
    private void startCreatingBase64Thumbnails() {
        synchronized (mInitWaitLock) {
            if (!mShouldInitiateThumbnails) {
                mWaitingForInit = true;
                return;
            }
        }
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
    /**
     * Uses CustomFFImageSerializer for each FFImage, giving the JSON array the page reads in
     * fromAppGetUserImages and fromAppUpdateUserImages.
     */
    private String serializeFFImages(List<FFImage> images) {
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(FFImage.class, new CustomFFImageSerializer());
        Gson gson = builder.create();


        return gson.toJson(images);
    }

    /**
     * Sends the full image list only once; later changes go to the page through
     * fromAppUpdateUserImages instead.
     */
    private void sendUserImagesToWebsite() {
        if (sentUserImagesToWebsite) {
            return;
        }

        sentUserImagesToWebsite = true;

        String js = String.format(Locale.US, "fromAppGetUserImages('%s')", serializeFFImages(images));

        evaluateJavaScriptOnUIThread(js);
    }
    /**
     * Adds each checkout image that has not finished uploading to mPrioritizedImages, then opens
     * the gate and starts uploads. When there is nothing at all to upload, it reports the cart
     * right away.
     */
    private void prioritizeUpload() {
        for (String imageIndex : mImagesToCheckout) {

            // Entries are positions in images kept as strings, e.g. "3" looks up images.get(3).
            FFImage image = images.get(Integer.parseInt(imageIndex));
            if (image != null && image.imageUploadStatus != FFImageUploadStatus.FINISHED) {
                if (!mPrioritizedImages.containsKey(image.getUniqueIdentifier())) {

                    //Add the image to the prioritized images map, keyed by its unique identifier
                    mPrioritizedImages.put(image.getUniqueIdentifier(), image);
                }
            }
        }

        Log.d("fujifilm.spa.sdk", String.format("Prioritized Images size %d ", mPrioritizedImages.size()));

        // Any pending work in any list counts, so the gate is opened even if only the next batch
        // has images.
        if (!mPrioritizedImages.isEmpty() || !mImagesToCheckout.isEmpty() || !mImagesToUpload.isEmpty()
                || !mImagesToUploadNext.isEmpty()) {
            mShouldStartUploading = true;
            startUploadToSPA();
        } else {
            Log.d("fujifilm.spa.sdk", "No images to prioritize");
            onFinishedUploadingImagesInCart();
        }
    }

    /**
     * Configures the singleton ImageLoader: 3 threads, FIFO order, an unlimited disk cache in a
     * "cloud-thumbnail-cache" directory and in-memory images capped at 360 × 360. Defaults show a
     * placeholder while loading and a broken-image drawable on failure, with a 300 ms fade. The
     * cache directory comes from mContext, so mContext must be set first.
     */
    private void initImageLoader(Context context) {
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

        // Used only for the mid-res loads, which need exact scaling to the computed target size.
        mDisplayImageOptions = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.EXACTLY)
                .considerExifParams(false).build();
    }

    /**
     * Toolbar back behaves exactly like the system back key.
     */
    @Override
    public void onToolbarBackPressed() {
        onBackPressed();
    }

    /**
     * Unlike back, the toolbar exit always asks for confirmation, even when the exit dialog is
     * suppressed, and the exit is reported as a cancel rather than as back.
     */
    @Override
    public void onToolbarExitPressed() {
        if (mDisableCancelButton) {
            return;
        }

        mExitedWithBack = false;

        if (canShowDialog(cancelDialog)) {

            dismissAllDialogsBut(cancelDialog);
            cancelDialog.show();
        }
    }

    @Override
    public void evaluateToolbarActionJs(String javascript) {
        // Toolbar script is run unchanged, so the toolbar must supply already escaped JavaScript.
        evaluateEscapedJavaScriptOnUIThread(javascript);
    }
    /**
     * Starts upload tasks up to the concurrency cap: prioritized images first, then the current
     * batch, skipping images already uploading. If the gate is closed it only records that it is
     * waiting. With no images at all and no add-more button, the SDK ends with NO_VALID_IMAGES.
     */
    private void startUploadToSPA() {
        synchronized (mUploadWaitLock) {
            if (!mShouldStartUploading) {
                mWaitingToUpload = true;
                Log.w("fujifilm.spa.sdk", "Waiting for uploads to start due to missing data from integrator.");
                return;
            } else {
                // Closing the gate on entry means each opening allows one start pass.
                mShouldStartUploading = false;
            }
        }
        int maxNumberOfQueuedTasks = Math.max(CPU_COUNT * 2, 10);

        mUploadsPhase = FFUploadPhase.IN_PROGRESS;
        Log.d("fujifilm.spa.sdk", "Starting Upload");

        if (images.size() + imagesFromPreservedCart.size() > 0) {

            //Get the number of running tasks so we don't queue too many at the same time
            int numRunningTasks = 0;

            // Tasks not yet FINISHED, pending or running, count toward the cap; e.g. with 2
            // unfinished and a cap of 10, at most 8 more start in this call.
            for (SPAUploadTask t : mUploadTasks) {
                if (t != null && t.getStatus() != AsyncTask.Status.FINISHED) {
                    numRunningTasks++;
                }
            }

            for (FFImage image : mPrioritizedImages.values()) {
                if (numRunningTasks >= maxNumberOfQueuedTasks) {
                    break;
                }

                // An image whose upload runs already (it can sit in both lists) is not started again.
                if (image != null && image.imageUploadStatus == FFImageUploadStatus.IN_PROGRESS) {
                    continue;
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

            for (FFImage image : mImagesToUpload) {
                if (numRunningTasks >= maxNumberOfQueuedTasks) {
                    return;
                }

                // An image whose upload runs already (it can sit in both lists) is not started again.
                if (image != null && image.imageUploadStatus == FFImageUploadStatus.IN_PROGRESS) {
                    continue;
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
            if (!mShouldShowAddMorePhotosButton) {
                finishActivityWithSDKStatus(FFSDKStatusCode.NO_VALID_IMAGES);
            }
        }
    }
    /**
     * Moves the queued next batch into the current one and starts uploading; the gate in
     * startUploadToSPA still applies.
     */
    private void startNextBatchOfUploads() {
        mImagesToUpload.addAll(mImagesToUploadNext);
        mImagesToUploadNext.clear();
        startUploadToSPA();
    }

    /**
     * Preserved-cart images are matched on the page by unique identifier and the others by index;
     * the base64 thumbnail goes into a single-quoted string.
     */
    @Override
    public void onFinishedCreatingThumbnail(FFImage image, String thumbnailAsBase64, boolean isPreservedCartImage) {
        Log.d("fujifilm.spa.sdk", String.format("Created a thumbnail for image at index %d", image.index));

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

    /**
     * Ends the SDK: tells the page it is exiting, cancels uploads, stops loading, works out the
     * exit method, optionally broadcasts an ACTION_EXIT analytics event, dismisses all dialogs,
     * sets the result and broadcasts the closing status, then finishes. The result code is
     * RESULT_CANCELED for every status, so callers read STATUS_CODE to learn the outcome.
     */
    private void finishActivityWithSDKStatus(FFSDKStatusCode errorCode, String extraMessage) {
        Log.d("fujifilm.spa.sdk", "finishActivityWithSDKStatus " + errorCode.toString() + " " + errorCode.getValue());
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

        // Exit method codes: 0 back, 1 done, 2 cancel; e.g. ORDER_COMPLETE reached through the
        // back key reports 0, and close() from the page reports 1.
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

        // mExitMethod is always set just above, so this depends on the page having reported an
        // exit point through sendAnalytics.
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

        // Late upload successes are ignored from here on.
        mShouldCancelUpload = true;
        mDisableBackButton = false;
        dismissAllDialogsBut(null);

        Intent result = new Intent();
        result.putExtra("STATUS_CODE", errorCode.getValue());
        result.putExtra("STATUS_MESSAGE", FFSDKStatusCode.GetMessage(errorCode, this, extraMessage));
        if (promoError != -1) {
            result.putExtra("PROMO_ERROR", promoError);
        }
        result.putExtra("EXTRA_EXIT_METHOD", exitMethod);
        setResult(RESULT_CANCELED, result);

        Intent closedPhotoServiceIntent = new Intent("FUJIFILM_SPA_ACTION_CLOSED_PHOTO_SERVICE");
        closedPhotoServiceIntent.putExtra("STATUS_CODE", errorCode.getValue());
        closedPhotoServiceIntent.putExtra("STATUS_MESSAGE", FFSDKStatusCode.GetMessage(errorCode, this, extraMessage));
        closedPhotoServiceIntent.putExtra("EXTRA_EXIT_METHOD", exitMethod);

        if (mContext == null) {
            mContext = this;
        }
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(closedPhotoServiceIntent);

        // From Lollipop the task is also removed from the recent-apps list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAndRemoveTask();
        } else {
            finish();
        }
    }
    /**
     * The first failure retries, at once or after 5 s for a 408 timeout; a later failure shows the
     * fatal message. uploadTryCount is raised before the check, so a count of 1 retries and 2 or
     * more is fatal. On Stage the message is a stage-specific string; elsewhere it is NO_INTERNET
     * when offline or timed out, else FATAL_ERROR.
     */
    @Override
    public void onErrorUploadingImage(final FFImage image) {

        image.uploadTryCount++;
        image.imageUploadStatus = FFImageUploadStatus.FAILED;
        if (image.uploadTryCount > 1) {
            final String unique = image.getUniqueIdentifier();
            Log.e("fujifilm.spa.sdk",String.format("Upload failed %d times for image: %s\nshow FATAL_ERROR dialog", image.uploadTryCount, unique));

            FFSDKStatusCode code = FFSDKStatusCode.FATAL_ERROR;
            if (mSdkEnvironment == FujifilmSPA.SdkEnvironment.Stage) {
                // Stage passes message resources straight to putUpMessage(int), choosing between a
                // server error and a connection problem.
                if (SPAHelper.IsConnectedToInternet(this) && image.imageUploadStatusCode != 408) {
                    //if we are in stage show a generic server error
                    putUpMessage(R.string.upload_failed_stage);
                } else {
                    //no connection or the upload timed out
                    putUpMessage(R.string.no_internet_upload_failure_stage);
                }
            } else {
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
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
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
     * Reports the uploaded image to the web app and starts the next pending upload.
     *
     * @param image the image that finished uploading
     */
    @Override
    public void onSuccessUploadingImage(final FFImage image) {
        if (mShouldCancelUpload) {
            Log.d("fujifilm.spa.sdk", String.format("Upload cancelled, uploaded %d out of %d images to SPA", mImageUploadCount, mTotalImageCount));
            return;
        }

        // All changes to the upload lists happen under mUploadQueueLock, since several tasks can
        // report back at once.
        synchronized (mUploadQueueLock) {
            mImageUploadCount++;
            boolean uploadedItemFromList = mImagesToUpload.remove(image);
            boolean uploadedItemFromNextList = mImagesToUploadNext.remove(image);
            // An image found only in the next batch raises the total count by one.
            if(uploadedItemFromNextList && !uploadedItemFromList){
                mTotalImageCount++;
            }

            FFImage cacheImage = mPrioritizedImages.remove(image.getUniqueIdentifier());
            // The page hears about the upload only if the image was still in one of the lists.
            if (uploadedItemFromList || uploadedItemFromNextList || cacheImage != null) {
                String js;
                // Index -1, used for preserved-cart images, switches to the unique-identifier
                // call.
                if (image.index > -1) {
                    js = String.format(Locale.US, "fromAppGetUploadedImage(%d,'%s', %d, %d)", image.index, image.getmSPAUrl(), image.getImageWidth(), image.getImageHeight());
                } else {
                    js = String.format(Locale.US, "fromAppGetUploadedImageForUniqueIdentifier('%s', '%s', %d, %d)", image.getUniqueIdentifier(), image.getmSPAUrl(), image.getImageWidth(), image.getImageHeight());
                }
                evaluateJavaScriptOnUIThread(js);
            }

            // During checkout, the last prioritized upload reports the cart to the page.
            if (mIsUserCheckingOut && mPrioritizedImages.isEmpty()) {
                onFinishedUploadingImagesInCart();
            }

            // When both current lists are empty the batch is over, and the next batch starts or
            // the phase becomes COMPLETE. Otherwise one more task starts, so each finished task is
            // replaced by one new task.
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
                // Prioritized images come first; only when none remain is the first NOT_STARTED
                // image of the batch taken.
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

                // task is null when no NOT_STARTED image was left; cancelAllAsyncTasks and
                // startUploadToSPA both skip null entries.
                mUploadTasks.add(task);
            }
        }
    }

    /**
     * Doubles each backslash before running the script, for callers that put raw JSON or base64
     * into a quoted literal; e.g. a backslash followed by n inside the JSON becomes two
     * backslashes and n in the script, so the page's string again holds backslash-n.
     */
    private void evaluateJavaScriptOnUIThread(String js) {
        evaluateEscapedJavaScriptOnUIThread(js.replace("\\", "\\\\"));
    }

    /** Runs a script whose string literals are already escaped for JavaScript. */
    private void evaluateEscapedJavaScriptOnUIThread(final String encodedJs) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // evaluateJavascript exists from KitKat; older versions run the script as a
                // javascript: URL. Both must run on the UI thread, which is why the call is
                // posted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript(encodedJs, null);
                } else {
                    webView.loadUrl(String.format("javascript: %s", encodedJs));
                }
            }
        });

    }

    /**
     * Ends checkout mode and reports the cart images to the page as a JSON array of imageIndex and
     * resourceLocation pairs. Entries of mImagesToCheckout are positions in images; an empty
     * checkout list sends [].
     */
    private void onFinishedUploadingImagesInCart() {
        mIsUserCheckingOut = false;
        JSONArray cartImages = new JSONArray();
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
                // A JSON failure shows the fatal message, but the loop still continues and the
                // page gets the entries built so far.
                putUpMessage(FFSDKStatusCode.FATAL_ERROR);
            }
        }
        String js = String.format(Locale.US, "fromAppGetImagesInCart('%s')", cartImages.toString());
        evaluateJavaScriptOnUIThread(js);
    }

    /**
     * Resumes whatever asked for the permission: contacts reopen the address picker with the
     * stored type, location calls getGPSCoordinates again, camera opens the scanner. A denied
     * location reports PERMISSION_DENIED when Android would still show a rationale and the
     * never-ask-again dialog otherwise. An empty grant array, as for a cancelled request, counts
     * as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_READ_CONTACTS: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.webAppInterface.openAddressPicker(mAddressType);
                }
            }
            break;

            case REQUEST_ACCESS_LOCATION: {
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

            case REQUEST_ACCESS_CAMERA: {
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

    /**
     * Shows the settings hint only when Android will no longer ask; a plain denial stays silent.
     */
    private void onCameraAccessFail(boolean canAskAgain) {
        if (canAskAgain) return;

        mCameraPermissionDeniedDialog.show();
    }

    /**
     * Returns the Settings.Secure location mode, or -1 when the setting is missing.
     */
    private int getLocationMode(Context context) {
        try {
            return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException exc) {
            exc.printStackTrace();
            return -1;
        }
    }

    /**
     * Tells the page the location request failed and shows the dialog for the reason;
     * PERMISSION_DENIED shows none. Does nothing once the activity is inactive, e.g. when the
     * timeout fires after onDestroy.
     */
    private void onGetLocationFail(final LocationFixFailReason reason) {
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

    /**
     * removeUpdates is called only while the fine-location permission is granted.
     */
    private void stopLocationListener() {
        int hasFineLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (hasFineLocation == PackageManager.PERMISSION_GRANTED) {
            mLocationManager.removeUpdates(mLocationListener);
        }
    }

    /**
     * Registered on the GPS, network and passive providers at once; the first fix from any of them
     * wins, after which the timeout is cancelled and all updates stop.
     */
    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {

            Log.d("fujifilm.spa.sdk", "onLocationChanged");
            if (location != null) {
                mGotLocationResult = true;
                // %s formats the coordinates with Double.toString, which always uses a dot, so the
                // locale cannot change the JavaScript.
                String js = String.format("fromAppGetGPSCoordinates(%s, %s)", location.getLatitude(), location.getLongitude());
                evaluateJavaScriptOnUIThread(js);
            } else {
                onGetLocationFail(LocationFixFailReason.ERROR);
            }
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


    /**
     * Asks for the best enabled provider with fine accuracy, low power and no cost.
     */
    private String getProviderName(LocationManager locationManager) {

        Criteria criteria = new Criteria();
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setSpeedRequired(false);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(false);


        return locationManager.getBestProvider(criteria, true);
    }

    /**
     * Applies a page transition from the page: records the initial-page and header flags, toggles
     * the navigation buttons, shows or hides the spinner and sets the title. Nothing changes while
     * the fatal dialog is up or about to show.
     */
    private void showHideProcessing(boolean show, String pageTitle, boolean _isInitialPage, boolean _shouldHideHeaderButtons) {
        // never touch the UI while the fatal error dialog is up
        if (mIsShowingFatalErrorDialog || fatalErrorDialog.isShowing()) {
            return;
        }

        isInitialPage = _isInitialPage;
        shouldHideHeaderButtons = _shouldHideHeaderButtons;
        if (shouldHideHeaderButtons) {
            toolbarManager.hideNavigationButtons();
        } else {
            toolbarManager.showNavigationButtons();
        }

        // No spinner is shown once the activity is finishing.
        if (show && !isFinishing()) {
            if (pleaseWaitDialog != null && !pleaseWaitDialog.isShowing()) {
                pleaseWaitDialog.show();
            }
        } else if (pleaseWaitDialog != null && pleaseWaitDialog.isShowing()) {
            pleaseWaitDialog.dismiss();
        }
        toolbarManager.setTitleText(pageTitle);
    }

    /**
     * A fresh dialog is built for each show with the given title and text, and other dialogs are
     * dismissed first; a show request while one is already up is ignored and the old text stays.
     */
    private void showHideTextProcessing(boolean show, String title, String text) {
        if (mIsShowingFatalErrorDialog || fatalErrorDialog.isShowing()) {
            return;
        }

        if (show && !isFinishing()) {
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
                            mShouldDisableWebview = false;
                        }
                    })
                    .build();
            // Back on the initial page starts the exit flow; on other pages it calls
            // fromAppGoBack.
            progressDialogWithText.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK: {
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
                    return false;
                }
            });
            progressDialogWithText.setCancelable(false);
            dismissAllDialogsBut(progressDialogWithText);
            progressDialogWithText.show();
        } else if (progressDialogWithText != null && progressDialogWithText.isShowing()) {
            progressDialogWithText.dismiss();
        }
    }

    /**
     * Sets the toolbar title and shows or hides the left (back) and right (cancel) buttons.
     */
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

    /**
     * Maps a status to a message: NO_INTERNET also relabels the dialog's button as exit shop,
     * INVALID_API_KEY ends the SDK at once, SERVER_UNAVAILABLE uses the server message, and any
     * other code keeps the dialog's current text by passing -1.
     */
    private void putUpMessage(FFSDKStatusCode statusCode) {
        int messageId = -1;
        switch (statusCode) {
            case NO_INTERNET:
                messageId = R.string.no_internet_upload_failure;
                fatalErrorDialog.setActionButton(DialogAction.POSITIVE, R.string.exit_shop_txt);
                break;
            case INVALID_API_KEY:
                finishActivityWithSDKStatus(FFSDKStatusCode.INVALID_API_KEY);
                return;
            case SERVER_UNAVAILABLE:
                messageId = R.string.server_failed;
                break;
            default:
                break;
        }
        putUpMessage(messageId);
    }

    /**
     * Shows the fatal dialog once; a messageId of -1 keeps its current content. Uploads are
     * cancelled just before it shows, and its OK ends the SDK with FATAL_ERROR. If the first page
     * never finished loading, the WebView is also switched to about:blank.
     */
    private void putUpMessage(final int messageId) {
        // detach the web app so it can't interact with the activity any further
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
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
    /**
     * Sends contact fields to the page as a JSON object, each URL-encoded with "+" turned into
     * %20, e.g. "12 Main St" becomes "12%20Main%20St". Null fields are left out, and a null user
     * sends nothing.
     */
    private void sendUserInfo(FFUserInfo user) {

        Gson gson = new Gson();

        if(user == null)
            return;

        JsonObject websiteJsonData = new JsonObject();

        try {
            if (user.email != null)
                websiteJsonData.add("email", new JsonPrimitive(htmlReplaceChars(URLEncoder.encode(user.email, "UTF-8"))));
            if (user.street != null)
                websiteJsonData.add("street", new JsonPrimitive(htmlReplaceChars(URLEncoder.encode(user.street, "UTF-8"))));
            if (user.city != null)
                websiteJsonData.add("city", new JsonPrimitive(htmlReplaceChars(URLEncoder.encode(user.city, "UTF-8"))));
            if (user.postalCode != null)
                websiteJsonData.add("postalCode", new JsonPrimitive(htmlReplaceChars(URLEncoder.encode(user.postalCode, "UTF-8"))));
            if (user.phone != null)
                websiteJsonData.add("phone", new JsonPrimitive(htmlReplaceChars(URLEncoder.encode(user.phone, "UTF-8"))));
            if (user.firstName != null)
                websiteJsonData.add("firstName", new JsonPrimitive(htmlReplaceChars(URLEncoder.encode(user.firstName, "UTF-8"))));
            if (user.lastName != null)
                websiteJsonData.add("lastName", new JsonPrimitive(htmlReplaceChars(URLEncoder.encode(user.lastName, "UTF-8"))));
            if (user.region != null)
                websiteJsonData.add("region", new JsonPrimitive(htmlReplaceChars(URLEncoder.encode(user.region, "UTF-8"))));
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
            Log.e("fujifilm.spa.sdk", "Invalid address information");
        } catch (UnsupportedEncodingException uee) {
            uee.printStackTrace();
            Log.e("fujifilm.spa.sdk", "Unable to encode address information");
        }

        final String js = String.format(Locale.US, "fromAppGetContactInfo('%s', '%s')", websiteJsonData.toString(), mAddressType);

        evaluateJavaScriptOnUIThread(js);
    }


    /**
     * Requires expiry and CVV and hides manual entry; the result comes back to onActivityResult
     * under CARD_IO_SCAN_REQUEST_CODE.
     */
    private void showCardScanActivity() {
        Intent cardIoScanIntent = new Intent(this, CardIOActivity.class);
        cardIoScanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);
        cardIoScanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, true);
        cardIoScanIntent.putExtra(CardIOActivity.EXTRA_SUPPRESS_MANUAL_ENTRY, true);
        startActivityForResult(cardIoScanIntent, CARD_IO_SCAN_REQUEST_CODE);
    }


    /**
     * Sends the page an image for the editor in one of three forms: a null source sends empty
     * data, a local path is decoded at reduced size and sent as base64, and an http URL is sent as
     * is in the hi-res or thumbnail slot.
     */
    private void generateMidResImage(final FFImage image, String src, final String uid, final boolean isUniqueIdentifier, final int apertureIndex, final String insetID) {
        String s = "";
        if (src == null) {
            s = String.format(Locale.US, "fromAppGetHiResImageData('%s','%s','%s', %d, %d, %s, %d, '%s')", uid, "", "", image.imageWidth, image.imageHeight, String.valueOf(isUniqueIdentifier), apertureIndex, insetID);
            evaluateJavaScriptOnUIThread(s);
        }
        else if (!src.startsWith("http")) {
            long targetHeight = image.getImageHeight();
            long targetWidth = image.getImageWidth();

            Log.d("fujifilm.spa.sdk", String.format("Image dimensions Before: w x h: %d x %d", targetWidth, targetHeight));
            // Always halves at least once, then keeps halving until both sides fit; e.g. 6000 ×
            // 4000 with targets 1500 wide and 2340 high gives 3000 × 2000, then 1500 × 1000.
            do {
                targetHeight /= 2;
                targetWidth /= 2;
            } while (targetHeight > mTargetMidresHeight || targetWidth > mTargetMidresWidth);
            Log.d("fujifilm.spa.sdk", String.format("Image dimensions After: w x h: %d x %d", targetWidth, targetHeight));

            ImageSize targetSize = new ImageSize((int)targetWidth, (int)targetHeight);
            // Both caches are cleared before each load, so the decode is done from the file at the
            // new size.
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
                            // The callback arrives after the decode, so the reply to the page is
                            // sent from here.
                            String tempbase64 = SPAHelper.EncodeToBase64(loadedImage);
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


            // With no auth header the URL goes in the thumbnail slot, with one in the hi-res slot;
            // the other slot stays empty.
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
        // Square's checkout activity must start on the UI thread; its result comes back through
        // the registered callback to onCheckoutResult.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CheckoutManager checkoutManager = ReaderSdk.checkoutManager();

                // Transaction amount in minor units: the decimal point is dropped
                // E.g. 28.12 == 2812
                long amount = Long.parseLong(transactionAmount.replace(".", ""));

                // The currency comes from the Square SDK's current setting, not from the page.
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
     * Hides the spinner and sends fromAppGetPaymentData with the payment method, an isSuccess
     * status and, on success, the transaction id; then releases the callback and clears
     * paymentType.
     */
    public void onCheckoutResult(Result<CheckoutResult, ResultError<CheckoutErrorCode>> result) {
        webAppInterface.showHideProcessing2(false, -1, null, null);
        if (result.isSuccess()) {
            // Transaction completed! Get the transaction data
            CheckoutResult checkoutResult = result.getSuccessValue();

            JSONObject response = new JSONObject();

            try {
                response.put("paymentMethod", paymentType.toString());
                response.put("status", new JSONObject("{\"isSuccess\":true}"));
                response.put("transactionId", checkoutResult.getTransactionId());
                // The JSON sits in a single-quoted literal, and evaluateJavaScriptOnUIThread
                // doubles its backslashes.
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

        // Braintree's result handler: hides the spinner and, for a non-null status, sends the
        // payment JSON, adding nonce, amount and billing fields on success with data. A null
        // status only resets the checkout state.
        webAppInterface.showHideProcessing2(false, -1, null, null);

        if(status != null) {
            JSONObject response = new JSONObject();

            try {
                response.put("paymentMethod", paymentType.toString());
                response.put("status", status.toJSON());

                if(status.getIsSuccess() && data != null) {
                    storeSuccessData(response, data);
                    storeBillingInfo(response, data);
                }

                // Escape for the single-quoted JavaScript string literal
                final String escapedResponse = response.toString().replace("\\", "\\\\").replace("'", "\\'");
                final String js = String.format("fromAppGetPaymentData('%s')", escapedResponse);

                evaluateEscapedJavaScriptOnUIThread(js);
            }
            catch(JSONException ex) {
                ex.printStackTrace();
                Log.e("fujifilm.spa.sdk", "Unable to format JSON payment data");
                // On a JSON error it calls itself with a failure status and no data, so the page
                // still receives a failure result.
                finishedCheckout(new BraintreeStatus(false, "Unable to format JSON Payment info"), null);
            }
        }

        checkoutHandler = null;
        paymentType = null;
    }

    /**
     * Only PAYPALEXPRESS adds fields: paymentNonce from nonceValue and amount from cost.
     */
    private void storeSuccessData(JSONObject dataStore, Map<String, String> successData) throws JSONException {
        switch (paymentType) {
            case PAYPALEXPRESS: {
                dataStore.put("paymentNonce", successData.get("nonceValue"));
                dataStore.put("amount", successData.get("cost"));
                break;
            }
        }
    }

    /**
     * Copies billing fields from the checkout data; a missing map value is left out, since
     * JSONObject.put with null removes the key.
     */
    private void storeBillingInfo(JSONObject dataStore, Map<String, String> successData) throws JSONException {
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

    /**
     * Creates a BraintreeFragment with the page's tokenization key, adds PayPalCheckoutHandler as
     * its listener and starts checkout; a bad key reports failure through finishedCheckout. The
     * currency comes from a string resource.
     */
    private void startPayPalExpressCheckout(final String transactionAmount, final String tokenizedKey) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String currencyUnit = getString(R.string.paypal_currency_code);

                    BraintreeFragment fragment = BraintreeFragment.newInstance(FujifilmSPASDKActivity.this, tokenizedKey);

                    checkoutHandler = new PayPalCheckoutHandler(fragment, transactionAmount, currencyUnit, FujifilmSPASDKActivity.this);
                    fragment.addListener(checkoutHandler);
                    checkoutHandler.startCheckoutProcess();
                }
                catch(InvalidArgumentException iae) {
                    finishedCheckout(new BraintreeStatus(false, "Bad Tokenization Key"), null);
                }
            }
        });
    }

    /**
     * Opens a picker for the set named by setMode. indices lists positions of images already in
     * use, whose state may not change, and selectedIndices those pre-selected; both are
     * comma-separated, and non-numeric entries are skipped. The broadcast picker gets identifiers
     * and a column count from the host; otherwise the built-in picker opens with a result
     * receiver, the pre-selected images marked LOCAL, a limit of 100 for -1, and any custom
     * branding.
     */
    private void showImagePickerForImages(String indices, Integer limit, String setMode, String selectedIndices) {

        newImageSet = setMode;
        currentSelectedImages = selectedIndices;

        HashMap<String, ImageSource> selectedimages = new HashMap<>();
        ArrayList<String> selectedImagesIdentifiers = new ArrayList<>();

        ArrayList<String> usedImageIdentifiers = new ArrayList<>();

        if(indices != null) {
            if(!indices.equals("")) {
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


        if(mShouldUseBroadcastPicker) {

            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);

            float width = dm.widthPixels / dm.density;
            // 4 columns when the screen is wider than 500 dp, else 3; e.g. 1080 px at density
            // 2.625 is about 411 dp and gives 3.
            int span = (width > 500) ? 4 : 3;

            final Intent intent = new Intent("FUJIFILM_SPA_ACTION_ADD_MORE_PHOTOS");

            intent.putExtra("EXTRA_ADD_MORE_PHOTOS_USED_IMAGES", usedImageIdentifiers);
            intent.putExtra("EXTRA_IMAGE_PICKER_LIMIT", limit);
            intent.putExtra("EXTRA_IMAGE_PICKER_MODES", setMode);
            intent.putExtra("EXTRA_IMAGE_PICKER_INDICES", selectedImagesIdentifiers);
            intent.putExtra("EXTRA_IMAGE_PICKER_SPAN", span);

            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        } else {

            IntentFilter filter = new IntentFilter();
            filter.addAction("ALBUMS_ACTION_PHOTOS_SELECTED");
            // Registered before the picker starts so its result cannot be missed; the receiver
            // unregisters itself on the first result.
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
            intent.putExtra("ImagesToDisallowChangeOfState", usedImageIdentifiers);
            limit = (limit == -1) ? IMAGE_LIMIT : limit; // If limit is none

            intent.putExtra("MAX_IMAGE_COUNT", limit);

            intent.putExtra("EXTRA_ALWAYS_ENABLE_DONE_BUTTON", true);

            // Branding extras are sent only for custom branding; the picker keeps its own look for
            // the default.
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
    /* STATIC STUFF */
    // URLEncoder writes a space as '+', which the page's decodeURIComponent keeps; a '+' of the
    // text itself is already %2B.
    private static String htmlReplaceChars(String html) {
        return html.replace("+", "%20");
    }
    public class WebAppInterface {
        /**
         * View placed over the status and action bars by showNavigationBarOverlay; null when no
         * overlay is shown.
         */
        private View navigationOverlayView = null;
        /**
         * The short form sets an empty inset id.
         */
        @JavascriptInterface
        public void fromWebsiteSetApertureBounds(float x, float y, float w, float h) {
            fromWebsiteSetApertureBounds(x, y, w, h, "");
        }

        @JavascriptInterface
        public void fromWebsiteSetApertureBounds(float x, float y, float w, float h, String insetID) {
            // Resetting the array to empty makes onDragComplete use this single rectangle, since
            // it checks for more than one entry.
            mFromWebBoundsOfApertures = new JSONArray();
            mFromWebApertureX = x;
            mFromWebApertureY = y;
            mFromWebApertureWidth = w;
            mFromWebApertureHeight = h;
            mInsetID = insetID;
        }

        @JavascriptInterface
        public void fromWebsiteSetBoundsOfApertures(String boundaryJSON) throws JSONException {
            JSONObject json = new JSONObject(boundaryJSON);
            mFromWebBoundsOfApertures = json.getJSONArray("boundaries");
        }

        /**
         * The tray changes views, so the work is posted to the UI thread.
         */
        @JavascriptInterface
        public void shouldShowImageTray(final boolean show, final int height, final int top) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showHideImageTray(show, height, top);
                }
            });
        }
        /**
         * Only toggles visibility; unlike shouldShowImageTray it does not attach an adapter, size
         * the tray or pause thumbnails.
         */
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

        /**
         * Without contacts permission it only asks for it, and onRequestPermissionsResult reopens
         * this picker with the stored type. With it, item 0 fills from the device profile and item
         * 1 opens the contacts app.
         */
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
                                    startActivityForResult(contactPickerIntent, CONTACT_PICKER);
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

        /**
         * Shows or hides only the spinner; unlike showHideProcessing it leaves the title,
         * navigation buttons and page flags alone.
         */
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
            // An empty string, or a Buttons array with no entries, shows nothing.
            if (dialog.isEmpty()) {
                return;
            }

            JSONObject json = new JSONObject(dialog);
            JSONArray buttons = json.getJSONArray("Buttons");
            final String message  = json.getString("Message");
            if (buttons.length() > 0) {
                final MaterialDialog.Builder builder = new MaterialDialog.Builder(FujifilmSPASDKActivity.this);
                // Touches are blocked from here until the alert is dismissed.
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
                    // Button order maps to negative, positive and neutral; entries after the third
                    // are ignored. Each button dismisses the alert and then runs its script as
                    // given.
                    switch (i) {
                        case 0:
                            builder.negativeText(data.getString("Name")) ;
                            builder.onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                    evaluateEscapedJavaScriptOnUIThread(js);
                                }
                            });
                            break;
                        case 1:
                            builder.positiveText(data.getString("Name")) ;
                            builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                    evaluateEscapedJavaScriptOnUIThread(js);
                                }
                            });
                            break;
                        case 2:
                            builder.neutralText(data.getString("Name")) ;
                            builder.onNeutral(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                    evaluateEscapedJavaScriptOnUIThread(js);
                                }
                            });
                            break;
                    }
                }
                // A dialog needs the UI thread's looper; the page calls on its own thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A newer alert replaces one already showing.
                        if (mShowAlertDialog != null && mShowAlertDialog.isShowing()) {
                            mShowAlertDialog.dismiss();
                        }
                        mShowAlertDialog = builder.build();
                        mShowAlertDialog.setCancelable(false);
                        // The alert is shown only if canShowDialog allows it.
                        if(canShowDialog(mShowAlertDialog)) {
                            mShowAlertDialog.show() ;
                        }
                    }
                });
            }
        }

        /**
         * Defaults to aperture 0 and an empty inset id.
         */
        @JavascriptInterface
        public void getHiResImageData(String uid, boolean isUniqueIdentifier) {
            getHiResImageData(uid, isUniqueIdentifier, 0);
        }

        @JavascriptInterface
        public void getHiResImageData(String uid, boolean isUniqueIdentifier, int apertureIndex) {
            getHiResImageData(uid, isUniqueIdentifier, apertureIndex, "");
        }

        /**
         * Resolves uid to an image, by unique identifier or as a position in images, and sends its
         * best available full image to the page. A missing unique-id image is queued while
         * preserved-cart images are being fetched and is otherwise reported unavailable; a missing
         * position shows a fatal message. An uploaded image sends its server URL; others go
         * through a host preview broadcast or generateMidResImage from the thumbnail path.
         */
        @JavascriptInterface
        public void getHiResImageData(String uid, boolean isUniqueIdentifier, int apertureIndex, String insetID) {
            FFImage image = null;
            if (isUniqueIdentifier) {
                image = getFFImagebyID(uid);
            } else {
                int index = Integer.parseInt(uid);
                // uid is a decimal position here, e.g. "2" looks up images.get(2).
                image = images.get(index);
            }

            if (image == null) {
                if (isUniqueIdentifier) {

                    // The waiting flag and pending list change under mCloudPreservedCartLock, so a
                    // request cannot be added after onReceivedExtraImagesFromCloud has replayed
                    // and cleared the list.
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
                    evaluateEscapedJavaScriptOnUIThread(js);


                } else {
                    // Error code 0 is an index into FFSDKStatusCode.values() in handleError.
                    handleError("Image is no longer available", "fatal", 0);
                }
                return;
            }

            // The page's processing indicator for this image and aperture is turned on before the
            // data is fetched.
            String js = String.format(Locale.US, "fromAppShowHideImageProcessing(%b, %d, %d)", true, image.index, apertureIndex);
            evaluateJavaScriptOnUIThread(js);

            if (image.imageUploadStatus == FFImageUploadStatus.FINISHED) {
                js = String.format(Locale.US, "fromAppGetHiResImageData('%s','%s','%s', %d, %d, %b, %d, '%s')",
                        escapeJsString(uid), escapeJsString(image.getmSPAUrl()), "", image.imageWidth, image.imageHeight,isUniqueIdentifier, apertureIndex, escapeJsString(insetID));
                evaluateEscapedJavaScriptOnUIThread(js);
            } else {

                if (useBroadcastForPreview) {
                    // Ask for the preview image through a local broadcast instead of generating it here.
                    PreviewRequestMetadata metadata = new PreviewRequestMetadata(uid, isUniqueIdentifier, apertureIndex, insetID);
                    final ImageRequest<PreviewRequestMetadata> request = new ImageRequest<>(image, ImageRequest.ImageRequestType.PREVIEW, metadata);
                    Intent intent = new Intent("ACTION_GET_IMAGE");
                    intent.putExtra("EXTRA_IMAGE_REQUEST", request);
                    LocalBroadcastManager.getInstance(FujifilmSPASDKActivity.this).sendBroadcast(intent);
                } else {
                    // getThumbnailUrl may give a local path or an http URL; generateMidResImage
                    // branches on which.
                    String imagePath = image.getThumbnailUrl();
                    generateMidResImage(image, imagePath, uid, isUniqueIdentifier, apertureIndex, insetID);
                }
            }
        }

        /**
         * Same escapes as escapeJavaScriptString, except that "<" and ">" use uppercase hex (003C,
         * 003E) and other control characters pass through unchanged.
         */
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

        /**
         * errorCode is an ordinal of FFSDKStatusCode and is used as an index into values();
         * putUpMessage then decides whether to end at once or show the fatal dialog.
         */
        @JavascriptInterface
        public void handleError(String message, String errorLevel, int errorCode) {
            Log.e("fujifilm.spa.sdk", String.format("handleError\nerrorCode: " + "%d\nmessage: %s\nerrorLevel: %s", errorCode, message, errorLevel));
            putUpMessage(FFSDKStatusCode.values()[errorCode]);
        }

        /**
         * The page signals that it is ready for images; thumbnails start now, or when the host's
         * images arrive.
         */
        @JavascriptInterface
        public void init() {
            startCreatingBase64Thumbnails();
        }

        // Reads optional settings from a JSON object before starting the thumbnails.
        @JavascriptInterface
        public void init(String initArgs) {
            // JSON that is not an object is ignored, but thumbnails still start below.
            JsonElement e = new JsonParser().parse(initArgs);
            if (e.isJsonObject()) {
                JsonObject initSettings = e.getAsJsonObject();
                // Missing keys leave the current settings unchanged.
                if(initSettings.get("minLogLevel") != null) {
                    minLogLevel = initSettings.get("minLogLevel").getAsString();
                    if (logQueue != null) {
                        logQueue.setMinLogLevel(minLogLevel);
                    }
                }
                String logoUrl = null;
                String headerText = null;
                if(initSettings.get("customImagePickerHeaderLogo") != null) {
                    logoUrl = initSettings.get("customImagePickerHeaderLogo").getAsString();
                }
                if(initSettings.get("customImagePickerHeaderText") != null) {
                    headerText = initSettings.get("customImagePickerHeaderText").getAsString();
                }
                // Logo and header text go to the host in one ACTION_SET_CUSTOM_IMAGE_URL
                // broadcast.
                if(logoUrl != null || headerText != null) {
                    setCustomImagePickerLogo(logoUrl, headerText);
                }


            }
            startCreatingBase64Thumbnails();
        }

        /**
         * Ends the SDK as USER_CANCELED without asking the user.
         */
        @JavascriptInterface
        public void onCancel() {
            finishActivityWithSDKStatus(FFSDKStatusCode.USER_CANCELED);
        }

        /**
         * Only stores the id; the SDK stays open until close().
         */
        @JavascriptInterface
        public void orderComplete(String o) {
            Log.d("fujifilm.spa.sdk", "orderComplete: "+ o);
            orderId = o;
        }

        /**
         * Reported as the done-button exit (1), with the stored order id as the message.
         */
        @JavascriptInterface
        public void close() {
            mExitedWithBack = false;
            finishActivityWithSDKStatus(FFSDKStatusCode.ORDER_COMPLETE, orderId);
        }

        /**
         * While uploads are still running, the checkout images are prioritized; once all uploads
         * are complete, the cart is reported at once.
         */
        @JavascriptInterface
        public void checkOutWithImagesInCart(String images) {
            mIsUserCheckingOut = true;
            if(images.trim().length() == 0) {
                // User checked out with an empty list, so there is nothing to upload.
                mImagesToCheckout = new ArrayList<>();
            } else {
                // Splitting with limit -1 keeps empty fields, e.g. "1,,2" gives "1", "" and "2".
                mImagesToCheckout = Arrays.asList(images.split(",", -1));
            }
            if (mUploadsPhase != FFUploadPhase.COMPLETE) {
                prioritizeUpload();
            } else {
                onFinishedUploadingImagesInCart();
            }

        }

        /**
         * Checks location services, then the permission (asking for it, after which
         * onRequestPermissionsResult calls back here), then uses a passive fix less than two
         * minutes old or starts a 5 s timed request on three providers.
         */
        @JavascriptInterface
        public void getGPSCoordinates() {
            Log.d("fujifilm.spa.sdk", "getGPSCoordinates");
            if(!SPAHelper.IsLocationEnabled(mContext)) {
                onGetLocationFail(LocationFixFailReason.SERVICES_DISABLED);
            } else if (ContextCompat.checkSelfPermission( FujifilmSPASDKActivity.this,
                    Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED) {
                // We don't have permission to get the user's location
                ActivityCompat.requestPermissions( FujifilmSPASDKActivity.this,
                        new String[] {  Manifest.permission.ACCESS_FINE_LOCATION }, REQUEST_ACCESS_LOCATION );
            }
            else {
                mLocationManager =  (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                Location location = mLocationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                // E.g. a fix from 90 s ago is sent at once, while one from 3 minutes ago starts
                // new updates.
                if (location != null && location.getTime() > Calendar.getInstance().getTimeInMillis() - TWO_MINUTES) {
                    String js = String.format("fromAppGetGPSCoordinates(%s, %s)", location.getLatitude(), location.getLongitude());
                    evaluateJavaScriptOnUIThread(js);
                } else {
                    // A new timer is created for each request, since a cancelled Timer cannot be
                    // scheduled again.
                    mLocationRequestTimeoutTimer = new Timer();
                    mGotLocationResult = false;
                    mLocationRequestTimeoutTimer.schedule(new locationRequestTimeoutTask(), 5000);
                    mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_REFRESH_TIME, LOCATION_REFRESH_DISTANCE, mLocationListener);
                    mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_REFRESH_TIME, LOCATION_REFRESH_DISTANCE, mLocationListener);
                    mLocationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, LOCATION_REFRESH_TIME, LOCATION_REFRESH_DISTANCE, mLocationListener);
                }
            }
        }

        /**
         * Encrypts and stores page data under key. Shipping and billing keys are refused when user
         * info is not retained. Keys ending in the preferred-store suffix are folded into the
         * single encrypted store map: the prefix is the map key, an empty value removes the entry,
         * and any other value must be a JSON object that replaces it.
         */
        @JavascriptInterface
        public void saveData(String key, String value) {
            if(!mShouldRetainAddressUserInfo) {
                if (key.equals("FujifilmSPAShippingInfo") || key.equals("FujifilmSPABillingInfo")) {
                    return;
                }
            }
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
                // replaceAll removes each occurrence of the suffix, leaving the prefix as the map
                // key.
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
                editor.putString(key, s.encrypt(value));
            }
            editor.apply();
        }
        /**
         * Gson writes a quoted JSON string, which is also a valid JavaScript string literal; it
         * escapes quotes, backslashes, control characters and HTML-sensitive characters such as
         * "<" and ">". null becomes the literal null.
         */
        private String toJsStringLiteral(String value) {
            return new Gson().toJson(value);
        }

        /**
         * Sends the decrypted value back through fromAppGetData(key, value); a missing or empty
         * stored value sends nothing, so the page then gets no callback.
         */
        @JavascriptInterface
        public void getData(String key) {
            SharedPreferences preferences = PreferenceManager
                    .getDefaultSharedPreferences(FujifilmSPASDKActivity.this.getApplicationContext());
            String eValue = preferences.getString(key, "");

            if (!eValue.equals("")) {
                Security s = new Security(FujifilmSPASDKActivity.this.getApplicationContext());
                String value = s.decrypt(eValue);

                String js = String.format("fromAppGetData(%s,%s)", toJsStringLiteral(key), toJsStringLiteral(value));

                FujifilmSPASDKActivity.this.evaluateEscapedJavaScriptOnUIThread(js);
            }
        }

        /**
         * Removes only shipping and billing info; preferred stores and other saved keys stay.
         */
        @JavascriptInterface
        public void clearUserData() {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(
                    FujifilmSPASDKActivity.this.getApplicationContext());
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove("FujifilmSPAShippingInfo");
            editor.remove("FujifilmSPABillingInfo");
            editor.apply();
        }

        /**
         * uniqueIdentifiers is a comma-separated list of URL-encoded ids. Ids already prioritized
         * or no longer NOT_STARTED count as handled, ids not found in images are ignored, and the
         * rest go to the host for more data or straight to onReceivedCompletedImages. When
         * everything found was already handled, the page is told at once.
         */
        @JavascriptInterface
        public void imagesAddedToCart(String uniqueIdentifiers, String addingFrom) {
            if (uniqueIdentifiers == null || uniqueIdentifiers.equals("")) {
                String js = String.format(Locale.US, "fromAppImagesAddedToCart(%s)", toJsStringLiteral(addingFrom));

                FujifilmSPASDKActivity.this.evaluateEscapedJavaScriptOnUIThread(js);

                return;
            }

            String[] uniqueIdentifiersSplit = uniqueIdentifiers.split(",");
            LinkedList<FFImage> imagesToUpload = new LinkedList<>();
            boolean someImagesUploaded = false;

            for (String uid : uniqueIdentifiersSplit) {
                String decodedUID;

                try {
                    // E.g. "a%2Cb" decodes to "a,b", so encoded commas survive the split above.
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

            // Only when at least one id was already handled and none need uploading; an empty list
            // with nothing handled still goes on below.
            if (someImagesUploaded && imagesToUpload.size() == 0) {
                String js = String.format("fromAppImagesAddedToCart(%s)", toJsStringLiteral(addingFrom));

                FujifilmSPASDKActivity.this.evaluateEscapedJavaScriptOnUIThread(js);

                return;
            }

            /*
                UPLOADABLE IMAGES
             */
            if (FujifilmSPASDKActivity.this.mRequestAdditionalDataForUploads) {
                // Broadcast that we've added images to cart, but they need additional data
                Intent intent = new Intent("ACTION_REQUEST_DATA_FOR_UPLOAD");
                // The host gets the images and the addingFrom value and is expected to answer
                // through ACTION_DATA_RESPONSE.
                intent.putExtra("EXTRA_REQUEST_DATA_FOR_UPLOAD_IMAGES", imagesToUpload);
                intent.putExtra("INTERNAL_ADDING_FROM", addingFrom);

                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            } else {
                ArrayList<FFImage> uploadArr = new ArrayList<>(imagesToUpload);

                // The same list also serves as the requested images, used only in the failure log.
                FujifilmSPASDKActivity.this.onReceivedCompletedImages(uploadArr, addingFrom, uploadArr);
            }
        }

        @JavascriptInterface
        public void shouldDisableBackButton(boolean disable) {
            // Read by onBackPressed and by the spinner's back-key handler.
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
            // Only stops success handling; running tasks are not cancelled here.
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
                // Only the latest request made while paused is kept.
                mImagePickerImageIndices = indicesStr;
                mImagePickerImageLimit = imageLimit;
                mImagePickerImageSet = userImageSet;
                mImagePickerSelectedImages = selectedImages;
            } else {
                showImagePickerForImages(indicesStr, imageLimit, userImageSet, selectedImages);
            }
        }

        /**
         * Defaults: no limit (-1), the GLOBAL set and nothing pre-selected.
         */
        @JavascriptInterface
        public void addMorePhotos(String indicesStr) {
            // When the webview/ React tells us that it wants to open the image picker adding more photos, then show
            // the image picker with whatever image indices React tells us to replace.
            addMorePhotos(indicesStr, -1, "GLOBAL", "");
        }

        /**
         * Positions are comma-separated; non-numeric entries are skipped.
         */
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

        /**
         * Positions are comma-separated; non-numeric entries are skipped.
         */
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

        /**
         * Replaces each listed image's sets with the comma-separated list; an empty list leaves
         * the images in no set, which also hides them from the tray since they are no longer
         * GLOBAL.
         */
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

        /**
         * Takes a JSON array of objects with uniqueIdentifier, isCustomIdentifier and imageType
         * for images restored from a preserved cart. Custom identifiers are requested from the
         * host in one broadcast; local paths and URLs become new FFImages queued for priority
         * upload and thumbnails. Missing files and bad URLs are reported as unavailable.
         */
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
                            // "%QUOT%" in the identifier stands for a single quote in the file
                            // path.
                            File localFile = new File(uniqueIdentifier.replace("%QUOT%", "'"));

                            if (!localFile.exists()) {
                                String js = String.format(Locale.US,
                                        "fromAppImageNoLongerAvailableForUniqueIdentifier(%s)", toJsStringLiteral(uniqueIdentifier));

                                FujifilmSPASDKActivity.this.evaluateEscapedJavaScriptOnUIThread(js);

                                continue;
                            }

                            newImage = new FFImage(uniqueIdentifier);
                        } else {
                            // Anything not marked local is treated as a URL; a malformed one lands
                            // in the catch below.
                            newImage = new FFImage(new URL(uniqueIdentifier));
                        }

                        FujifilmSPASDKActivity.this.queuePendingUploadForMissingImage(newImage);

                        // NOTE: This only enqueues images for thumbnail generation, and does NOT perform any uploads
                        FujifilmSPASDKActivity.this.mThumbnailQueue.enqueueImage(FujifilmSPASDKActivity.this, newImage, true);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();

                        String js = String.format(Locale.US,
                                "fromAppImageNoLongerAvailableForUniqueIdentifier(%s)", toJsStringLiteral(uniqueIdentifier));

                        FujifilmSPASDKActivity.this.evaluateEscapedJavaScriptOnUIThread(js);
                    }
                }
            }

            // Immediately start uploading any prioritized items here
            if (FujifilmSPASDKActivity.this.mPrioritizedImages.size() > 0
                    && (FujifilmSPASDKActivity.this.mUploadsPhase == FFUploadPhase.COMPLETE || FujifilmSPASDKActivity.this.mUploadsPhase == FFUploadPhase.NOT_STARTED)) {
                synchronized (mUploadWaitLock) {
                    FujifilmSPASDKActivity.this.mShouldStartUploading = true;
                }
                FujifilmSPASDKActivity.this.startNextBatchOfUploads();
            }

            if (customIdentifiers.size() > 0) {
                // Set a flag that we're waiting for images to come back from the FF App
                synchronized (mCloudPreservedCartLock) {
                    // Set before the broadcast, so a quick reply cannot find the flag still false.
                    mIsWaitingForPreservedCartImages = true;
                }

                // Broadcast to the FF App that we want it to send us the images for these identifiers
                Intent intent = new Intent("FUJIFILM_ACTION_GET_IMAGES_BY_UIDS");
                intent.putExtra("EXTRA_UIDS", customIdentifiers);

                LocalBroadcastManager.getInstance(FujifilmSPASDKActivity.this.mContext).sendBroadcast(intent);

                Log.d("fujifilm.spa.sdk", "Preserved cartImages need to be fetched");
            }
        }

        /**
         * Stores the count under "<originatorUserID>cartCount", which onCreateHelper reads for
         * mHasCartItems, and broadcasts an analytics event only when the count changed. An empty
         * user id stores nothing.
         */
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
        /* Receives analytics events from the web page and re-sends them as local broadcasts */
        @JavascriptInterface
        public void sendAnalytics(String event, String attributes) {
            // attributes is a JSON array of objects with "attribute" and "value"; a parse error in
            // any event is caught and logged, dropping that event.
            try {
                JSONArray jAttributesArray = new JSONArray(attributes);
                switch (event) {
                    case "exit":
                        String attrib;
                        JSONObject obj;
                        for (int i = 0; i < jAttributesArray.length(); i++) {
                            obj = jAttributesArray.getJSONObject(i);
                            // Exit attributes are matched case-insensitively and only stored;
                            // finishActivityWithSDKStatus sends them later.
                            attrib = obj.getString("attribute").toLowerCase();
                            switch (attrib) {
                                case "itemspurchased":
                                    mItemsPurchased = Integer.parseInt(obj.getString("value"));
                                    break;
                                case "exitpoint":
                                    mExitPoint = obj.getString("value");
                                    break;
                                case "promocode":
                                    mPromoCodeUsed = obj.getString("value");
                                    break;
                                case "exitmethod":
                                    mExitMethod = obj.getString("value");
                                    break;
                                case "deliverytype":
                                    mDeliveryType = obj.getString("value");
                                    break;
                                case "pickuplocation":
                                    mPickupLocation = obj.getString("value");
                                    break;
                                case "addressvalidationerrors":
                                    mAddressValidationErrors = Integer.parseInt(obj.getString("value"));
                                    break;
                            }
                        }

                        break;
                    case "photoEdited":
                        // Defaults to false when the page sends no hasBeenEdited attribute.
                        boolean hasBeenEdited = false;
                        for (int i = 0; i < jAttributesArray.length(); i++) {
                            obj = jAttributesArray.getJSONObject(i);
                            if(obj.getString("attribute").equalsIgnoreCase("hasBeenEdited")) {
                                hasBeenEdited = obj.getBoolean("value");
                            }
                        }

                        Intent phEditIntent = new Intent("com.elsadex.libs.spa.Analytics.Event");
                        phEditIntent.putExtra("FUJI_ANALYTICS_EVENT", "ACTION_PRINT_EDITED");
                        phEditIntent.putExtra("EXTRA_HAS_BEEN_EDITED", hasBeenEdited);

                        Log.d("fujifilm.spa.sdk", "Print Edited Broadcast Sent");
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(phEditIntent);
                        break;
                    case "continueShopping":
                        String screen = "";
                        for (int i = 0; i < jAttributesArray.length(); i++) {
                            obj = jAttributesArray.getJSONObject(i);
                            if(obj.getString("attribute").equalsIgnoreCase("screen"))
                                screen = obj.getString("value");
                        }

                        // Sent only when a screen was given.
                        if(!screen.isEmpty()) {
                            Intent contShopIntent = new Intent("com.elsadex.libs.spa.Analytics.Event");
                            contShopIntent.putExtra("FUJI_ANALYTICS_EVENT", "ACTION_CONTINUE_SHOPPING");
                            contShopIntent.putExtra("EXTRA_CONTINUE_SHOPPING_SCREEN", screen);

                            Log.d("fujifilm.spa.sdk", "Continue Shopping Broadcast Sent");
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(contShopIntent);
                        }
                        break;
                    case "addToCart":
                        String status = "", itemAdded = "", deliveryType = "", pickupLocation = "", productId = "", imageSource = "";
                        long duration = -1;
                        for (int i = 0; i < jAttributesArray.length(); i++) {
                            obj = jAttributesArray.getJSONObject(i);
                            if(obj.getString("attribute").equalsIgnoreCase("status")) {
                                status = obj.getString("value");
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("duration")) {
                                duration = Long.parseLong(obj.getString("value"));
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("itemAdded")) {
                                itemAdded = obj.getString("value");
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("addedDelivery")) {
                                deliveryType = obj.getString("value");
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("addedPickup")) {
                                pickupLocation = obj.getString("value");
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("addedProductCode")) {
                                productId = obj.getString("value");
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("imageSource")) {
                                imageSource = obj.getString("value");
                            }
                        }

                        // Sent only with a duration and a non-empty item, delivery, pickup and
                        // status; productId and imageSource may be empty.
                        if(duration > -1 && !itemAdded.isEmpty() && !deliveryType.isEmpty() && !pickupLocation.isEmpty() && !status.isEmpty()) {
                            Intent addToCartIntent = new Intent("com.elsadex.libs.spa.Analytics.Event");
                            addToCartIntent.putExtra("FUJI_ANALYTICS_EVENT", "ACTION_ITEM_ADDED_TO_CART");
                            addToCartIntent.putExtra("EXTRA_ITEMS_ADDED_TO_CART_SUCCESS", status);
                            addToCartIntent.putExtra("EXTRA_ITEMS_ADDED_TO_CART_DURATION", duration);
                            addToCartIntent.putExtra("EXTRA_PRODUCT_CODE", itemAdded);
                            addToCartIntent.putExtra("EXTRA_DELIVERY_TYPE", deliveryType);
                            addToCartIntent.putExtra("EXTRA_PICKUP_LOCATION", pickupLocation);
                            addToCartIntent.putExtra("EXTRA_PRODUCT_ID", productId);
                            addToCartIntent.putExtra("EXTRA_SOURCE", imageSource);

                            Log.d("fujifilm.spa.sdk", "Add to Cart Broadcast Sent");
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(addToCartIntent);
                        }
                        break;
                    case "itemComposed":
                        String composedProductCode = "", composedSource = "", composedDelivery = "", composedPickup = "";
                        for (int i = 0; i < jAttributesArray.length(); i++) {
                            obj = jAttributesArray.getJSONObject(i);
                            if(obj.getString("attribute").equalsIgnoreCase("productComposed")) {
                                composedProductCode = obj.getString("value");
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("composedSource")) {
                                composedSource = obj.getString("value");
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("composedDelivery")) {
                                composedDelivery = obj.getString("value");
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("composedPickup")) {
                                composedPickup = obj.getString("value");
                            }
                        }
                        // Sent only when all four composed fields are present.
                        if(!composedProductCode.isEmpty() && !composedSource.isEmpty() && !composedDelivery.isEmpty() && !composedPickup.isEmpty()) {
                            Intent itemCompIntent = new Intent("com.elsadex.libs.spa.Analytics.Event");
                            itemCompIntent.putExtra("FUJI_ANALYTICS_EVENT", "ACTION_ITEM_COMPOSED");
                            itemCompIntent.putExtra("EXTRA_PRODUCT_CODE", composedProductCode);
                            itemCompIntent.putExtra("EXTRA_SOURCE", composedSource);
                            itemCompIntent.putExtra("EXTRA_DELIVERY_TYPE", composedDelivery);
                            itemCompIntent.putExtra("EXTRA_PICKUP_LOCATION", composedPickup);

                            Log.d("fujifilm.spa.sdk", "Item Composed Broadcast Sent");
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(itemCompIntent);
                        }
                        break;
                    case "detailsViewed":
                        String productCode = "", source = "", deliveryMethod = "", pickupType = "";
                        for (int i = 0; i < jAttributesArray.length(); i++) {
                            obj = jAttributesArray.getJSONObject(i);
                            if(obj.getString("attribute").equalsIgnoreCase("itemDetailsViewed")) {
                                productCode = obj.getString("value");
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("detailedSource")) {
                                source = obj.getString("value");
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("detailedDelivery")) {
                                deliveryMethod = obj.getString("value");
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("detailedPickup")) {
                                pickupType = obj.getString("value");
                            }
                        }
                        // Sent only when all four detail fields are present.
                        if(!productCode.isEmpty() && !source.isEmpty() && !deliveryMethod.isEmpty() && !pickupType.isEmpty()) {
                            Intent deViewIntent = new Intent("com.elsadex.libs.spa.Analytics.Event");
                            deViewIntent.putExtra("FUJI_ANALYTICS_EVENT", "ACTION_ITEM_DETAILS_VIEWED");
                            deViewIntent.putExtra("EXTRA_PRODUCT_CODE", productCode);
                            deViewIntent.putExtra("EXTRA_SOURCE", source);
                            deViewIntent.putExtra("EXTRA_DELIVERY_TYPE", deliveryMethod);
                            deViewIntent.putExtra("EXTRA_PICKUP_LOCATION", pickupType);

                            Log.d("fujifilm.spa.sdk", "Details Viewed Broadcast Sent");
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(deViewIntent);
                        }
                        break;
                    case "itemPurchased":
                        String purchasedProductCode = "", purchasedProductId = "", purchasedDelivery = "", purchasedPickup = "";
                        double purchasedUnitPrice = 0;
                        int purchasedQuantity = 0;
                        for (int i = 0; i < jAttributesArray.length(); i++) {
                            obj = jAttributesArray.getJSONObject(i);
                            if(obj.getString("attribute").equalsIgnoreCase("productPurchased")) {
                                purchasedProductCode = obj.getString("value");
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("quantityPurchased")) {
                                purchasedQuantity = Integer.parseInt(obj.getString("value"));
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("purchasedDelivery")) {
                                purchasedDelivery = obj.getString("value");
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("purchasePickup")) {
                                purchasedPickup = obj.getString("value");
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("productCodePurchased")) {
                                purchasedProductId = obj.getString("value");
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("purchasedUnitPrice")) {
                                purchasedUnitPrice = obj.getDouble("value");
                            }
                        }

                        // Sent only with a product code, a positive quantity, delivery and pickup;
                        // the unit price defaults to 0.
                        if(!purchasedProductCode.isEmpty() && purchasedQuantity > 0 && !purchasedDelivery.isEmpty() && !purchasedPickup.isEmpty()) {
                            Intent itemPurIntent = new Intent("com.elsadex.libs.spa.Analytics.Event");
                            itemPurIntent.putExtra("FUJI_ANALYTICS_EVENT", "ACTION_ITEM_PURCHASED");
                            itemPurIntent.putExtra("EXTRA_PRODUCT_CODE", purchasedProductCode);
                            itemPurIntent.putExtra("EXTRA_QTY_OF_ITEM_PURCHASED", purchasedQuantity);
                            itemPurIntent.putExtra("EXTRA_DELIVERY_TYPE", purchasedDelivery);
                            itemPurIntent.putExtra("EXTRA_PICKUP_LOCATION", purchasedPickup);
                            itemPurIntent.putExtra("EXTRA_PRODUCT_ID", purchasedProductId);
                            itemPurIntent.putExtra("EXTRA_PRODUCT_UNIT_PRICE", purchasedUnitPrice);

                            Log.d("fujifilm.spa.sdk", "Item Purchased Broadcast Sent");
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(itemPurIntent);
                        }
                        break;
                    case "orderComplete":
                        int numberOfItems = 0, numberOfDistinctItems = 0;
                        String paymentType = "", currencyType = "";
                        double subtotal = 0, tax = 0, shipping = 0, discount = 0, total = 0;
                        String orderRetailer = "", orderServiceType = "", orderDeliveryMethod = "", orderStoreNumber = "";

                        for (int i = 0; i < jAttributesArray.length(); i++) {
                            obj = jAttributesArray.getJSONObject(i);
                            if(obj.getString("attribute").equalsIgnoreCase("numberOfItems")) {
                                numberOfItems = obj.getInt("value");
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("numberOfDistinctItems")) {
                                numberOfDistinctItems = obj.getInt("value");
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("orderPaymentType")) {
                                paymentType = obj.getString("value");
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("orderCurrencyType")) {
                                currencyType = obj.getString("value");
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("orderSubtotal")) {
                                subtotal = obj.getDouble("value");
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("orderTax")) {
                                tax = obj.getDouble("value");
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("orderShipping")) {
                                shipping = obj.getDouble("value");
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("orderDiscount")) {
                                discount = obj.getDouble("value");
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("orderTotal")) {
                                total = obj.getDouble("value");
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("orderRetailer")) {
                                orderRetailer = obj.getString("value");
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("orderServiceType")) {
                                orderServiceType = obj.getString("value");
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("orderDeliveryMethod")) {
                                orderDeliveryMethod = obj.getString("value");
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("storeNumber")) {
                                orderStoreNumber = obj.getString("value");
                            }
                        }

                        // Always sent, with 0 or empty defaults for attributes the page left out.
                        Intent orderCompleteIntent = new Intent("com.elsadex.libs.spa.Analytics.Event");
                        orderCompleteIntent.putExtra("FUJI_ANALYTICS_EVENT", "ACTION_ORDER_COMPLETED");
                        orderCompleteIntent.putExtra("EXTRA_NUMBER_OF_ITEMS_PURCHASED", numberOfItems);
                        orderCompleteIntent.putExtra("EXTRA_NUMBER_OF_DISTINCT_ITEMS", numberOfDistinctItems);
                        orderCompleteIntent.putExtra("EXTRA_ORDER_PAYMENT_TYPE", paymentType);
                        orderCompleteIntent.putExtra("EXTRA_ORDER_CURRENCY_TYPE", currencyType);
                        orderCompleteIntent.putExtra("EXTRA_ORDER_SUBTOTAL", subtotal);
                        orderCompleteIntent.putExtra("EXTRA_ORDER_TAX", tax);
                        orderCompleteIntent.putExtra("EXTRA_ORDER_SHIPPING", shipping);
                        orderCompleteIntent.putExtra("EXTRA_ORDER_DISCOUNT", discount);
                        orderCompleteIntent.putExtra("EXTRA_ORDER_TOTAL", total);
                        orderCompleteIntent.putExtra("EXTRA_ORDER_RETAILER", orderRetailer);
                        orderCompleteIntent.putExtra("EXTRA_ORDER_SERVICE_TYPE", orderServiceType);
                        orderCompleteIntent.putExtra("EXTRA_ORDER_DELIVERY_METHOD", orderDeliveryMethod);
                        orderCompleteIntent.putExtra("EXTRA_STORE_NUMBER", orderStoreNumber);

                        Log.d("fujifilm.spa.sdk", "Order Complete Broadcast Sent");
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(orderCompleteIntent);
                        break;
                    case "checkoutStarted":

                        int startNumberOfItems = 0, startDistinctItems = 0;
                        String startCurrencyType = "";
                        double startSubtotal = 0;
                        boolean isPreservedCart = false;
                        String storeNumber = "", startRetailer = "", startServiceType = "";

                        for (int i = 0; i < jAttributesArray.length(); i++) {
                            obj = jAttributesArray.getJSONObject(i);
                            if(obj.getString("attribute").equalsIgnoreCase("numberOfItems")) {
                                startNumberOfItems = obj.getInt("value");
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("numberOfDistinctItems")) {
                                startDistinctItems = obj.getInt("value");
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("orderCurrencyType")) {
                                startCurrencyType = obj.getString("value");
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("orderSubtotal")) {
                                startSubtotal = obj.getDouble("value");
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("isPreservedCart")) {
                                isPreservedCart = obj.getBoolean("value");
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("storeNumber")) {
                                storeNumber = obj.getString("value");
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("orderRetailer")) {
                                startRetailer = obj.getString("value");
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("orderServiceType")) {
                                startServiceType = obj.getString("value");
                            }
                        }

                        // Always sent, with defaults for attributes the page left out.
                        Intent startIntent = new Intent("com.elsadex.libs.spa.Analytics.Event");
                        startIntent.putExtra("FUJI_ANALYTICS_EVENT", "ACTION_CHECKOUT_STARTED");
                        startIntent.putExtra("EXTRA_NUMBER_OF_ITEMS_PURCHASED", startNumberOfItems);
                        startIntent.putExtra("EXTRA_NUMBER_OF_DISTINCT_ITEMS", startDistinctItems);
                        startIntent.putExtra("EXTRA_ORDER_CURRENCY_TYPE", startCurrencyType);
                        startIntent.putExtra("EXTRA_ORDER_SUBTOTAL", startSubtotal);
                        startIntent.putExtra("EXTRA_IS_PRESERVED_CART", isPreservedCart);
                        startIntent.putExtra("EXTRA_STORE_NUMBER", storeNumber);
                        startIntent.putExtra("EXTRA_ORDER_RETAILER", startRetailer);
                        startIntent.putExtra("EXTRA_ORDER_SERVICE_TYPE", startServiceType);

                        Log.d("fujifilm.spa.sdk", "Checkout Started Broadcast Sent");
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(startIntent);


                        break;
                    case "storesSearched":

                        // Double.MIN_VALUE marks a coordinate that was not sent
                        double latitude = Double.MIN_VALUE, longitude = Double.MIN_VALUE;
                        int searchRadius = 0;
                        String zipCode = "";
                        int searchResultCount = 0;

                        for (int i = 0; i < jAttributesArray.length(); i++) {
                            obj = jAttributesArray.getJSONObject(i);
                            if(obj.getString("attribute").equalsIgnoreCase("searchLatitude") && !obj.isNull("value")) {
                                latitude = obj.getDouble("value");
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("searchLongitude") && !obj.isNull("value")) {
                                longitude = obj.getDouble("value");
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("searchZip") && !obj.isNull("value")) {
                                zipCode = obj.getString("value");
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("searchRadius")) {
                                searchRadius = obj.getInt("value");
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("searchResultsCount")) {
                                searchResultCount = obj.getInt("value");
                            }
                        }

                        Intent storeSearchIntent = new Intent("com.elsadex.libs.spa.Analytics.Event");
                        storeSearchIntent.putExtra("FUJI_ANALYTICS_EVENT", "ACTION_STORE_SEARCHED");

                        // Coordinates are added only when the page sent them, so receivers must
                        // check for these extras.
                        if(latitude != Double.MIN_VALUE){
                            storeSearchIntent.putExtra("EXTRA_STORE_SEARCH_LATITUDE", latitude);
                        }
                        if(longitude != Double.MIN_VALUE){
                            storeSearchIntent.putExtra("EXTRA_STORE_SEARCHED_LONGITUDE", longitude);
                        }

                        storeSearchIntent.putExtra("EXTRA_STORE_SEARCH_RADIUS", searchRadius);
                        storeSearchIntent.putExtra("EXTRA_STORE_SEARCH_ZIP_CODE", zipCode);
                        storeSearchIntent.putExtra("EXTRA_STORE_SEARCH_RESULT_COUNT", searchResultCount);

                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(storeSearchIntent);

                        break;
                    case "removedFromCart":

                        String removedProductCode = "";
                        String removedProductId = "";

                        for (int i = 0; i < jAttributesArray.length(); i++) {
                            obj = jAttributesArray.getJSONObject(i);
                            if(obj.getString("attribute").equalsIgnoreCase("productRemoved")) {
                                removedProductCode = obj.getString("value");
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("productCodeRemoved")) {
                                removedProductId = obj.getString("value");
                            }
                        }

                        // Always sent; missing codes are sent as empty strings.
                        Intent removedIntent = new Intent("com.elsadex.libs.spa.Analytics.Event");
                        removedIntent.putExtra("FUJI_ANALYTICS_EVENT", "ACTION_PRODUCT_REMOVED");
                        removedIntent.putExtra("EXTRA_PRODUCT_CODE", removedProductCode);
                        removedIntent.putExtra("EXTRA_PRODUCT_ID", removedProductId);

                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(removedIntent);

                        break;
                    case "productEdited":
                        // Carries no attributes beyond the event name.
                        Intent editedIntent = new Intent("com.elsadex.libs.spa.Analytics.Event");
                        editedIntent.putExtra("FUJI_ANALYTICS_EVENT", "ACTION_PRODUCT_EDITED");
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(editedIntent);
                        break;
                    case "storeFavorited":

                        String favoritedStoreNumber = "";

                        for (int i = 0; i < jAttributesArray.length(); i++) {
                            obj = jAttributesArray.getJSONObject(i);
                            if(obj.getString("attribute").equalsIgnoreCase("favoritedStoreNumber")) {
                                favoritedStoreNumber = obj.getString("value");
                            }
                        }

                        // Always sent, possibly with an empty store number.
                        Intent favoritedIntent = new Intent("com.elsadex.libs.spa.Analytics.Event");
                        favoritedIntent.putExtra("FUJI_ANALYTICS_EVENT", "ACTION_STORE_FAVORITED");
                        favoritedIntent.putExtra("EXTRA_FAVORITED_STORE_NUMBER", favoritedStoreNumber);
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(favoritedIntent);

                        break;
                    default: break;
                }
            } catch(Exception genericError) {
                genericError.printStackTrace();
                Log.e("fujifilm.spa.sdk", "Analytics Logging Error");
            }
        }
        /**
         * Stores the promo code error reported by the website.
         *
         * @param error
         */
        @JavascriptInterface
        public void invalidPromoCode(int error) {
            promoError = error;
        }

        //the callback method to get credit card no
        @JavascriptInterface
        public void scanCreditCard() {
            // When the permission is missing, the grant result comes back through
            // onRequestPermissionsResult, which opens the scanner.
            if (ContextCompat.checkSelfPermission(FujifilmSPASDKActivity.this,
                    Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(FujifilmSPASDKActivity.this,
                        new String[]{Manifest.permission.CAMERA},
                        REQUEST_ACCESS_CAMERA);
            } else {
                // Permission has already been granted - scan card
                FujifilmSPASDKActivity.this.showCardScanActivity();
            }
        }

        /**
         * Starts a payment from the page's JSON. paymentMethod picks PayPal Express, which needs
         * amount and tkey, or Square, which needs the Square SDK at run time; any other method or
         * missing data only hides the spinner again. A method name that is not a PaymentType
         * throws from valueOf.
         */
        @JavascriptInterface
        public void getPaymentData(String data) throws JSONException {
            if (data.isEmpty()) {
                return;
            }

            // Display a progress spinner while the payment is started
            showHideProcessing2(true, -1, null, null);

            // expected keys: "paymentMethod", "amount" and, for PayPal, "tkey"
            JSONObject recData = new JSONObject(data);

            paymentType = PaymentType.valueOf(recData.getString("paymentMethod").toUpperCase());
            if (paymentType == PaymentType.PAYPALEXPRESS) {
                String transactionAmount = recData.getString("amount");
                String tokenizedKey = recData.getString("tkey");
                if (!TextUtils.isEmpty(transactionAmount) && !TextUtils.isEmpty(tokenizedKey)) {
                    startPayPalExpressCheckout(transactionAmount, tokenizedKey);
                }else{
                    showHideProcessing2(false, -1, null, null);
                }
            } else if (paymentType == PaymentType.SQUARECREDITCARDECOM) {
                // Checked by class name, so an app without the Square SDK still runs.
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

        /**
         * Adds a clickable colored view once over the status and action bars, which swallows taps
         * there; later calls only recolor it.
         */
        @JavascriptInterface
        public void showNavigationBarOverlay(final int red, final int green, final int blue, final float opacity) {
            FujifilmSPASDKActivity activity = FujifilmSPASDKActivity.this;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ViewGroup viewGroup = (ViewGroup) getWindow().getDecorView().getRootView();

                    //create overlay to sit on top of status and nav bars
                    if (navigationOverlayView == null) {
                        navigationOverlayView = new View(FujifilmSPASDKActivity.this);
                        navigationOverlayView.setClickable(true);
                        int height = getStatusBarHeight() + getActionBarHeight();
                        viewGroup.addView(navigationOverlayView, ViewGroup.LayoutParams.MATCH_PARENT, height);
                    }

                    int color = createARGBColor(red, green, blue, opacity);
                    navigationOverlayView.setBackgroundColor(color);
                }
            });
        }

        /**
         * Does nothing when no overlay is shown.
         */
        @JavascriptInterface
        public void hideNavigationBarOverlay() {
            FujifilmSPASDKActivity activity = FujifilmSPASDKActivity.this;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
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
            if (imagePickerLogoURL == null && imagePickerHeaderText == null) {
                return;
            }
            Intent intent = new Intent("ACTION_SET_CUSTOM_IMAGE_URL");

            if (imagePickerLogoURL != null)
                intent.putExtra("EXTRA_IMAGE_PICKER_LOGO_URL", imagePickerLogoURL);
            if (imagePickerHeaderText != null)
                intent.putExtra("EXTRA_IMAGE_PICKER_HEADER_TEXT", imagePickerHeaderText);

            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }

        /**
         * Passes the page's JSON to toolbarManager on the UI thread.
         */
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

        /**
         * Runs on the UI thread because it changes toolbar views.
         */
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

        /**
         * Packs ARGB with alpha from opacity 0 to 1 scaled to 0 to 255 and floored, each channel
         * clamped; e.g. (255, 128, 0, 0.5) gives alpha 127 and color 0x7FFF8000.
         */
        @ColorInt
        private int createARGBColor(int red, int green, int blue, float opacity) {
            int alpha = (int) Math.floor(opacity * 255);
            red = normalizeColorChannelValue(red);
            green = normalizeColorChannelValue(green);
            blue = normalizeColorChannelValue(blue);
            alpha = normalizeColorChannelValue(alpha);

            int color = 0;
            // alpha in the top byte may set the sign bit; Android color ints hold ARGB that way.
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

        /**
         * Top of the visible display frame, which equals the status bar height while the status
         * bar is shown.
         */
        private int getStatusBarHeight() {
            Rect rectangle = new Rect();
            Window window = getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
            return rectangle.top;
        }

        /**
         * 0 when there is no support action bar.
         */
        private int getActionBarHeight() {
            ActionBar actionBar = FujifilmSPASDKActivity.this.getSupportActionBar();
            if (actionBar == null){
                return 0;
            }
            return actionBar.getHeight();
        }
    }
    /**
     * Keeps the first of each element by equals, preserving order; the contains check makes it
     * quadratic in the list size.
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

        /**
         * Any request URL containing this name is answered from the bundled font assets.
         */
        private static final String FUJI_ICON_FILE_NAME = "FujiIcons";

        /**
         * Each variant acts only on its own API range, so a request is handled once whichever one
         * the WebView calls.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {

            WebResourceResponse response = super.shouldInterceptRequest(view, req);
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
            WebResourceResponse response = super.shouldInterceptRequest(view, url);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) { //api < 21
                if (url != null) {
                    if (url.contains(FUJI_ICON_FILE_NAME)) {
                        response = handleIconFileRequest(url);
                    }
                }
            }
            return response;
        }

        /**
         * Serves the bundled icon font asset with the request's extension and that extension's
         * MIME type, e.g. a .woff request opens the .woff file. If the asset is missing it returns
         * null, and the WebView loads the URL itself.
         */
        private WebResourceResponse handleIconFileRequest(String url) {
            String ext = MimeTypeMap.getFileExtensionFromUrl(url);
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
            return response;
        }

        /**
         * Only http and https URLs are loaded in the WebView; anything else is not handled by the
         * default action.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean shouldOverride = false;
            if (!url.startsWith("http:") && !url.startsWith("https:")) {
                shouldOverride = true;
            }
            return shouldOverride;
        }

        /**
         * Called on versions before M; from M the request-based variant below is used.
         */
        @SuppressLint("Deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            onReceivedWebViewError(errorCode, failingUrl);
        }

        /**
         * From M this also reports failed subresources, e.g. an icon font, which allowSDKToFinish
         * filters.
         */
        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
            int errorCode = rerr.getErrorCode();
            String url = req.getUrl().toString();
            onReceivedWebViewError(errorCode, url);
        }

        /**
         * Unless the URL is on the ignore list, shows FATAL_ERROR when online with a non-network
         * error and NO_INTERNET otherwise; e.g. a host lookup failure on the main page gives
         * NO_INTERNET.
         */
        private void onReceivedWebViewError(int errorCode, String failingUrl) {
            FFSDKStatusCode error;
            int ECONNRESET = -2;
            int EINVAL = -6;
            int REQUEST_TIMEOUT = 408;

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

        /**
         * The first finished load, guarded by webSiteDidFinishLoading, cancels the load timer and
         * sends the init JSON; each call also runs forceWebViewRedraw.
         */
        @Override
        public void onPageFinished(WebView view, String url) {

            if (!webSiteDidFinishLoading) {
                mWebViewLoadTimeoutTimer.cancel();
                mWebViewLoadTimeoutTimer.purge();

                webSiteDidFinishLoading = true;

                //send initial data to website
                JsonObject initData = new JsonObject();
                // Values set in onCreateHelper, so the page starts with the same settings the host
                // launched with.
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
                // A missing launch-parameter JSON is added as JSON null.
                initData.add("sdkLaunchParams", sdkLaunchParamsJson);

                // The group is sent only when set.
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


                // Carries preferred stores, retained addresses and any prerendered order.
                if (mStartupData != null) {
                    initData.add("extraData", mStartupData);
                }

                // An encoding failure, including a null link, falls back to an empty string.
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
                // The escaped evaluator runs this as built, since the escaping is done above.
                String js = String.format(Locale.US, "fromAppInit2('%s')", initJson);
                evaluateEscapedJavaScriptOnUIThread(js);

                // Under mInitWaitLock, so the check cannot interleave with
                // onReceivedThumbnailImages setting the flag; if images are still pending, they
                // are sent later by startCreatingBase64Thumbnails.
                synchronized (mInitWaitLock) {
                    //wait to initiate thumbnails until we know website is loaded
                    if (mShouldInitiateThumbnails) {
                        sendUserImagesToWebsite();
                    }
                }
            }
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
                    if (!isFinishing()) {
                        // Posts itself again every 1000 ms until isFinishing, so the loop ends
                        // with the activity.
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
            // String.matches tests the whole URL, so each pattern ends in (.*) to allow any
            // suffix.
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

            // Only connection-type errors can be ignored; e.g. a timeout on a catalog asset URL is
            // ignored, while a host lookup failure on the same URL still counts.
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
}
