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

public class FujifilmSPASDKActivity extends AppCompatActivity implements SPAUploadTaskListener, SPAThumbnailTaskListener, ImageTrayDragListener, AddMorePhotosListener, BraintreeCheckoutListener, ToolbarManager.ToolbarManagerEventHandler
{
    private final BroadcastReceiver mAdditionalDataResponseBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null)
                return;

            if (action.equals("ACTION_DATA_RESPONSE")) {
                FujifilmSPASDKActivity.this.onNewIntent(intent);
            }
        }
    };

    // Shows the server unavailable message if the web site has not finished loading in time
    private final class webViewLoadTimeoutTask extends TimerTask
    {
        @Override
        public void run()
        {
            if (!webSiteDidFinishLoading)
                putUpMessage(FFSDKStatusCode.SERVER_UNAVAILABLE);
        }
    }

    final private static int REQUEST_READ_CONTACTS = 100;
    final private static int REQUEST_ACCESS_LOCATION = 200;
    final private static int REQUEST_ACCESS_CAMERA = 300;

    final private static String INTERNAL_ADDING_FROM = "INTERNAL_ADDING_FROM";

    final private static int CARD_IO_SCAN_REQUEST_CODE = 12398;

    final private static int LOCATION_MODE_OFF = 0;
    final private static int LOCATION_MODE_SENSORS_ONLY = 1;
    final private static int LOCATION_MODE_BATTERY_SAVING = 2;
    final private static int LOCATION_MODE_HIGH_ACCURACY = 3;

    final private static int IMAGE_LIMIT = 100;

    private String apiKey;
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
    private String minLogLevel;

    private String newImageSet;
    private String currentSelectedImages;
    private NetworkStateReceiver receiver;
    private List<FFImage> mImagesToUpload;
    private List<FFImage> mImagesToUploadNext;
    private List<String> mImagesToCheckout;
    private LinkedHashMap<String, FFImage> mPrioritizedImages;
    private WebView webView;

    private boolean mShouldDisableWebview = false;
    private ThumbnailGenerationQueue mThumbnailQueue;
    private int mImageUploadCount = 0;

    private String orderId = "";

    private String mAddressType;

    private Context mContext;

    private final WebAppInterface webAppInterface = new WebAppInterface();

    private final static int CONTACT_PICKER = 2;

    // Dismiss toolbar edit mode when back button is pressed on Initial Page
    private boolean isInitialPage = true;

    // Is it used to hide Upload/Delete button when back button is pressed in
    // the Add More Photo page
    private boolean shouldHideHeaderButtons = false;

    private static final String TAG = "fujifilm.spa.sdk";
    private final static String TAG_WEBVIEW = "fujifilm.spa.webview";

    private boolean mIsUserCheckingOut;

    private FFUploadPhase mUploadsPhase;

    private boolean mShouldCancelUpload;

    private boolean webSiteDidFinishLoading = false; // initially is not yet loaded

    private Dialog pleaseWaitDialog;
    private Dialog progressDialogWithText;
    private MaterialDialog cancelDialog;
    private MaterialDialog lostConnectionDialog;
    private MaterialDialog fatalErrorDialog;
    private boolean mIsShowingFatalErrorDialog;
    private MaterialDialog mShowAlertDialog;

    private MaterialDialog mLocationServicesGPSOnlyDialog;
    private MaterialDialog mLocationServicesDisabledDialog;
    private MaterialDialog mLocationPermissionDeniedDialog;
    private MaterialDialog mLocationFixErrorDialog;
    private MaterialDialog mStoragePermissionDeniedDialog;
    private MaterialDialog mCameraPermissionDeniedDialog;

    private static final String WEB_APP_INTERFACE_NAME = "Android";

    private ArrayList<SPAUploadTask> mUploadTasks;

    private boolean mDisableBackButton;

    private boolean mDisableCancelButton;

    private int mTotalImageCount;

    private DisplayImageOptions mDisplayImageOptions;

    private Timer mWebViewLoadTimeoutTimer;

    private Timer mLocationRequestTimeoutTimer;

    private int mTargetMidresHeight;

    private int mTargetMidresWidth;

    private String mSPAFilePostEndpoint;

    private LocationManager mLocationManager;

    static final private int LOCATION_REFRESH_TIME = 0;

    static final private float LOCATION_REFRESH_DISTANCE = 0;

    static final private int TWO_MINUTES = 1000 * 60 * 2;

    private boolean mGotLoctionResult;

    private boolean mShouldRetainAddressUserInfo;

    final private static String FUJIFILM_SPA_SHIPPING_INFO = "FujifilmSPAShippingInfo";

    final private static String FUJIFILM_SPA_BILLING_INFO = "FujifilmSPABillingInfo";

    final private static String FUJIFILM_SPA_PREFERRED_STORES = "FujifilmSPAPreferredStore";

    final private static String FUJIFILM_SPA_INCOMING_ORDER = "FujifilmOrder";

    private final static String FUJIFILM_SPA_SEEN_WELCOME_POPUP = "FujifilmSPASeenWelcomePopup";

    private RecyclerView mRecyclerView;

    private ImageTrayAdapter mAdapter;

    private RecyclerView.LayoutManager mLayoutManager;

    private DragEventListener mDragListener;

    private float mFromWebApertureX;

    private float mFromWebApertureY;

    private float mFromWebApertureWidth;

    private float mGetFromWebApertureHeight;

    private JSONArray mFromWebBoundsOfApertures;

    private String mInsetID;

    private static final int IMAGE_TRAY_SPAN_MDPI = 6;

    private static final int IMAGE_TRAY_SPAN_NON_MDPI = 5;

    private int promoError = -1;

    private boolean mShouldShowAddMorePhotosButton;

    private boolean mShouldUseBroadcastPicker;

    private String mInitialPage;

    private String prerenderedUrlRoot = "https://stage.webservices.photoservices.example/imagebank/spaprerendered";

    private boolean mHasPreRenderedItems;

    // Asset counts used for prerendered items
    private int[] prerenderedAssetCounts = {1, 1, 2, 12};

    private int highestImageIndex = 0 ;

    private boolean mShouldInitiateThumbnails;

    private boolean mWaitingForInit;

    private final Object mInitWaitLock = new Object();

    private final Object mUploadQueueLock = new Object();

    private boolean mShouldStartUploading;

    private boolean mWaitingToUpload;

    private final Object mUploadWaitLock = new Object();

    private ToolbarManager toolbarManager;

    class HiResRequest
    {
        public String uid;
        public int apertureIndex;
        public String insetId;
    }

    private boolean mIsWaitingForPreservedCartImages = false;

    private final ArrayList<HiResRequest> pendingCloudHiResRequests = new ArrayList<>();

    private final Object mCloudPreservedCartLock = new Object();

    private int mItemsPurchased = 0;

    private String mExitPoint = "";

    private String mPromoCodeUsed = "";

    private String mEntryPoint = "";

    private String mExitMethod = "";

    private String mDeliveryType = "";

    private String mPickupLocation = "";

    private int mAddressValidationErrors = 0;

    private boolean mExitedWithBack = false;

    private boolean sentUserImagesToWebsite = false;

    private String mUserGroup = "";

    private String mLastUploadedImageID;

    private boolean mURLSRotated = false;

    private boolean mBase64sRotated = false;

    private boolean mRequestAdditionalDataForUploads;

    private static boolean mActive = false;

    private boolean mActivityActive = false;

    private JsonObject mStartupData;

    private BraintreeCheckoutHandler checkoutHandler;

    private CallbackReference squareCheckoutCallback;

    private PaymentType paymentType;

    private boolean mIsPaused = false;

    private boolean mShouldShowImagePickerOnResume = false;

    private String mImagePickerImageIndices = null;

    private FFBrandingInfo brandingInfo = null;

    // This is the JSON sent by the client to launch the SDK.
    private JsonObject sdkLaunchParamsJson = null;

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();

    @Override
    public void onStart()
    {
        super.onStart();
        initDialogs();

        mActive = true;
        mActivityActive = true;
    }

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

    private void onCreateHelper()
    {
        mContext = this;
        setContentView(R.layout.activity_web);
        HashSet<String> imageIdentifiers = new HashSet<>();

        Intent intent = getIntent();

        // The host can ask the SDK to shut down right away.
        if (intent != null && intent.getBooleanExtra("CLOSE_SDK", false))
        {
            finishActivityWithSDKStatus(FFSDKStatusCode.FATAL_ERROR);
            return;
        }

        initDialogs();

        if (intent != null && intent.hasExtra("EXTRA_CUSTOM_BRANDING_INFO"))
        {
            brandingInfo = (FFBrandingInfo) intent.getSerializableExtra("EXTRA_CUSTOM_BRANDING_INFO");
            if (brandingInfo == null)
                brandingInfo = FFBrandingInfo.getDefault();
        }
        else
        {
            brandingInfo = FFBrandingInfo.getDefault();
        }

        initToolbar();
        pleaseWaitDialog.show();

        if (intent != null)
        {
            List<FFImage> tempImages = new ArrayList<>();
            mImagesToUpload = Collections.synchronizedList(new ArrayList<>());
            mImagesToUploadNext = Collections.synchronizedList(new ArrayList<>());
            mPrioritizedImages = new LinkedHashMap<>();
            mIsUserCheckingOut = false;
            mUploadsPhase = FFUploadPhase.NOT_STARTED;
            mShouldCancelUpload = false;
            mDisableBackButton = false;
            mDisableCancelButton = false;
            mGotLoctionResult = false;
            mLastUploadedImageID = "";
            mWaitingForInit = false;
            mShouldInitiateThumbnails = true; // by default, always start registering thumbnails as soon as the images have been loaded.
            mWaitingToUpload = false;
            mShouldStartUploading = true;

            if (intent.hasExtra("EXTRA_WAIT_FOR_IMAGES"))
            {
                mShouldInitiateThumbnails = !((boolean) intent.getSerializableExtra("EXTRA_WAIT_FOR_IMAGES"));
                mShouldStartUploading = mShouldInitiateThumbnails; // Until told otherwise, we will wait to upload images until told to do so
            }

            mRequestAdditionalDataForUploads = intent.hasExtra("EXTRA_REQUEST_ADDITIONAL_DATA_FOR_UPLOADS");

            mShouldShowAddMorePhotosButton = !intent.hasExtra("ADD_MORE_PHOTOS_DISABLED") || !intent.getBooleanExtra("ADD_MORE_PHOTOS_DISABLED", false);
            mShouldUseBroadcastPicker = intent.hasExtra("USE_BROADCAST_PICKER") && intent.getBooleanExtra("USE_BROADCAST_PICKER", false);
            mHasPreRenderedItems = intent.hasExtra("EXTRA_PRERENDERED_ORDER");

            Log.d(TAG, String.format("onCreate: Should show add more photos: %s", mShouldShowAddMorePhotosButton ? "True" : "False"));

            if (intent.hasExtra("URIS"))
            {
                images = Collections.synchronizedList((ArrayList<FFImage>)(intent.getSerializableExtra("URIS")));

            }

            synchronized (images)
            {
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

            images.clear();
            images.addAll(tempImages);

            mTotalImageCount = images.size();

            Log.d(TAG, "No of Total images: " + mTotalImageCount);

            if (!mShouldShowAddMorePhotosButton && images.isEmpty() && !mShouldUseBroadcastPicker)
            {
                finishActivityWithSDKStatus(FFSDKStatusCode.NO_VALID_IMAGES);
                return;
            }

            apiKey = intent.getStringExtra("APIKEY");

            mSdkEnvironment = (FujifilmSPA.SdkEnvironment) intent.getSerializableExtra("ENVIRONMENT");

            userID = intent.getStringExtra("USER_ID");
            if (userID == null) {
                userID = "";
            }

            mShouldRetainAddressUserInfo = intent.getBooleanExtra("SHOULD_RETAIN_USER_INFO", true);

            promoCode = intent.getStringExtra("PROMO_CODE");

            mInitialPage = intent.getStringExtra("EXTRA_INITIAL_PAGE");

            suppressExitDialogOnBack = intent.getBooleanExtra("EXTRA_SUPPRESS_EXIT_DIALOG_ON_BACK", false);

            suppressTermsAndPrivacyPolicy = intent.getBooleanExtra("EXTRA_SUPPRESS_TERMS_AND_PRIVACY_POLICY", false);

            try
            {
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

            if (userID != null && (userID.matches("^.*[^a-zA-Z0-9_].*$") || userID.contains(" ") || userID.length() > 50)) {
                finishActivityWithSDKStatus(FFSDKStatusCode.USERID_INVALID_FORMAT);
                return;
            }

            if (promoCode != null && promoCode.replaceAll(" ", "").matches("^.*[^a-zA-Z0-9].*$")) {
                finishActivityWithSDKStatus(FFSDKStatusCode.PROMOCODE_INVALID_FORMAT);
                return;
            }

            if (intent.hasExtra("EXTRA_USER_GROUP"))
            {
                mUserGroup = intent.getStringExtra("EXTRA_USER_GROUP");
            }

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            if (!mShouldRetainAddressUserInfo)
            {
                SharedPreferences.Editor editor = preferences.edit();
                editor.remove(FUJIFILM_SPA_SHIPPING_INFO);
                editor.remove(FUJIFILM_SPA_BILLING_INFO);
                editor.apply();
            }

            setupExtraData(mShouldRetainAddressUserInfo, intent);

            mShowWelcomeScreen = checkShowTermsAndPrivacyPolicy(suppressTermsAndPrivacyPolicy, preferences);

            useBroadcastForThumbnail = intent.getBooleanExtra("EXTRA_SEND_BROADCAST_FOR_THUMBNAIL", false);
            useBroadcastForPreview = intent.getBooleanExtra("EXTRA_SEND_BROADCAST_FOR_PREVIEW", false);

            if (useBroadcastForThumbnail || useBroadcastForPreview) {
                IntentFilter broadcastFilter = new IntentFilter();
                broadcastFilter.addAction("ACTION_GET_IMAGE_RESPONSE");
                LocalBroadcastManager.getInstance(this).registerReceiver(mThumbnailBroadcastReceiver, broadcastFilter);
            }

            IntentFilter additionalDataReceivedBroadcastFilter = new IntentFilter();
            additionalDataReceivedBroadcastFilter.addAction("ACTION_DATA_RESPONSE");
            LocalBroadcastManager.getInstance(this).registerReceiver(mAdditionalDataResponseBroadcastReceiver, additionalDataReceivedBroadcastFilter);

            mHasCartItems = !userID.isEmpty() && preferences.getInt(userID + "cartCount", 0) > 0;

            // Initialize the thumbnail queue and keep it paused for now.
            mThumbnailQueue = new ThumbnailGenerationQueue(useBroadcastForThumbnail ? 3 : 1, useBroadcastForThumbnail, this);
            mThumbnailQueue.pause();

            webView = (WebView) findViewById(R.id.webView);
            webView.clearCache(true);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                WebView.setWebContentsDebuggingEnabled(true);

            webView.setWebChromeClient(new WebChromeClient()
            {
                public boolean onConsoleMessage(ConsoleMessage cm) {
                    Log.d(TAG_WEBVIEW, cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());
                    return true;
                }
            });
            webView.setWebViewClient(new SPAWebViewClient());

            if (Build.VERSION.SDK_INT >= 21)
                webView.getSettings().setMixedContentMode(0);

            webView.addJavascriptInterface(webAppInterface, WEB_APP_INTERFACE_NAME);

            String mWebviewURL;
            if (mSdkEnvironment == FujifilmSPA.SdkEnvironment.Stage)
            {
                mWebviewURL =  "https://stage.webservices.photoservices.example/spa/SDK";
                mSPAFilePostEndpoint = "https://stage.webservices.photoservices.example/spa/v3/Files";
            }
            else if (mSdkEnvironment == FujifilmSPA.SdkEnvironment.Production)
            {
                mWebviewURL = "https://webservices.photoservices.example/spa/sdk/v4";
                mSPAFilePostEndpoint = "https://webservices.photoservices.example/spa/v3/Files";
            }
            else
            {
                // preview
                mWebviewURL = "https://preview.webservices.photoservices.example/spa/sdk/v4";
                mSPAFilePostEndpoint = "https://preview.webservices.photoservices.example/spa/v3/Files";
            }

            if (mSdkEnvironment == FujifilmSPA.SdkEnvironment.Stage)
            {
                if ("stage".equals("stage"))
                {
                    String customDevUrl = intent.getStringExtra("DEV_ID");
                    if (customDevUrl != null && !TextUtils.isEmpty(customDevUrl.trim()))
                        mWebviewURL = customDevUrl.trim();
                    else
                        mWebviewURL = "https://stage.webservices.photoservices.example/spa/SDK";
                }
                else
                    mWebviewURL = "https://stage.webservices.photoservices.example/spa/SDK";
            }

            receiver = new NetworkStateReceiver();

            // Initialize the image loader
            initImageLoader(this);

            mWebViewLoadTimeoutTimer = new Timer();
            mWebViewLoadTimeoutTimer.schedule(new webViewLoadTimeoutTask(), 20000L);

            webView.loadUrl(mWebviewURL);

            // Adding a touch listener so that we can block input when we need to
            webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return mShouldDisableWebview;
                }
            });

            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            mTargetMidresWidth = metrics.widthPixels < 1500 ? 1500 : metrics.widthPixels;
            mTargetMidresHeight = metrics.heightPixels < 1500 ? 1500 : metrics.heightPixels;

            mDragListener = new DragEventListener(this);

            if (webView != null)
                webView.setOnDragListener(mDragListener);

            setupImageTray(metrics.widthPixels);

            mUploadTasks = new ArrayList<>();
        }
    }
}
