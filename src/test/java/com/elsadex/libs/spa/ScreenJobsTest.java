/*
 * Checks, under Robolectric, how the shop activity answers the calls its page makes through the
 * "Android" bridge and the trouble its WebView or the network reports. open runs the host's
 * checkout and builds the started activity, and loaded also finishes the page load. fromPage makes
 * each bridge call on a thread of its own, as the WebView does, and then idles the main looper so
 * the UI work the activity posted has run before any assertion. Dialogs are looked up through
 * RecordingWebView.latestDialog, and analytics are caught by a local receiver registered on the
 * shop's context. Before each test, forgetEarlierShops resets the broadcast manager so that shops
 * left over from earlier tests stay out of the results.
 */
package com.elsadex.libs.spa;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.common.io.ByteStreams;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 11: the screen the page drives, the events it sends to the host, and errors. */
@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest {
    @Before
    public void forgetEarlierShops() {
        // A new LocalBroadcastManager instance per test means the analytics receivers below hear
        // only this test's shop.
        RecordingWebView.forgetEarlierShops();
    }


    /**
     * The main page URL for the Stage environment: the font filter passes it through, and errors
     * on it raise dialogs.
     */
    private static final String STAGE_PAGE = "https://stage.webservices.photoservices.example/spa/SDK";

    /** The host checks out one photo with these options; the started activity runs. */
    private static FujifilmSPASDKActivity open(Map<String, Serializable> options) throws Exception {
        // A new host per call, so a test that opens a second shop gets a separate started intent.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<FFImage> images = new ArrayList<>();
        images.add(new FFImage(HostAppExample.writeJpeg(host.getFilesDir(), "one.jpg", 0xffcc3300).getPath()));
        // options is the last checkout argument; null gives the defaults, and the rotation test
        // passes EXTRA_URLS_ROTATED.
        FujifilmSPA.getInstance().checkout(host, 1, "example-api-key", FujifilmSPA.SdkEnvironment.Stage,
                "host_user", true, images, "", FujifilmSPA.LaunchPage.Home, options);
        Intent started = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(FujifilmSPASDKActivity.class, started).setup().get();
    }

    /** Opened, with the page loaded. */
    private static FujifilmSPASDKActivity loaded() throws Exception {
        FujifilmSPASDKActivity activity = open(null);
        HostAppExample.finishPageLoad(activity);
        return activity;
    }

    /**
     * Unlike Consumer, this lets the lambdas throw the checked exceptions the bridge methods
     * declare.
     */
    interface PageCall {
        void run(FujifilmSPASDKActivity.WebAppInterface page) throws Exception;
    }

    /** The page calls the bridge on the WebView's own thread, not the main one; then what it posted runs. */
    private static void fromPage(Activity activity, final PageCall call) throws Exception {
        final FujifilmSPASDKActivity.WebAppInterface page = RecordingWebView.page(activity);
        // A lambda cannot assign a local variable, so the bridge thread stores its failure in this
        // one-element array; the join below makes the write visible here.
        final Throwable[] thrown = new Throwable[1];
        Thread bridge = new Thread(() -> {
            try {
                call.run(page);
            } catch (Throwable e) {
                thrown[0] = e;
            }
        }, "JavaBridge");
        bridge.start();
        // Join before idling, so every message the bridge call posted is queued when the looper
        // runs.
        bridge.join();
        if (thrown[0] != null) {
            // Rethrowing here fails the test; otherwise an error on the other thread would be
            // lost.
            throw new AssertionError("The page's call failed", thrown[0]);
        }
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> scripts(Activity activity) {
        return RecordingWebView.of(activity).scripts;
    }

    private static String content(MaterialDialog dialog) {
        return dialog.getContentView().getText().toString();
    }

    private static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webView);
    }

    private static WebResourceRequest request(final String url) {
        // A main-frame GET with no headers; only the URL varies, which is what interception,
        // overriding and error handling look at.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** A WebView error of this code for this URL, as the WebView reports it. */
    private static void webViewError(Activity activity, final int code, String url) {
        WebView webView = webView(activity);
        // Calls the activity's own client as the WebView would on a failed load; the idle that
        // follows lets the dialog it posts appear.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, request(url), new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return "error"; }
        });
        idle();
    }

    /** Local broadcasts of the analytics action, in order. */
    private static List<Intent> analytics(Context context) {
        final List<Intent> received = new ArrayList<>();
        // Registered on the shop's context and left registered for the rest of the test; intents
        // are appended in delivery order, so read the list only after the main looper has idled.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(FujifilmSPA.Analytics.EVENT_ACTION_FILTER));
        return received;
    }

    /** The page's attribute array: name, value, name, value... */
    private static String attrs(Object... pairs) throws Exception {
        JSONArray array = new JSONArray();
        // pairs must have an even length; attrs("a", 1) gives [{"attribute":"a","value":1}], and
        // values keep their JSON type, which the extra types checked later rely on.
        for (int i = 0; i < pairs.length; i += 2) {
            array.put(new JSONObject().put("attribute", pairs[i]).put("value", pairs[i + 1]));
        }
        return array.toString();
    }

    @Test
    public void pageDrivesToolbarButtonsColorsTitleAndOverlay() throws Exception {
        FujifilmSPASDKActivity activity = loaded();
        View bar = activity.findViewById(R.id.fujifilm_sdk_toolbar);
        Button left = activity.findViewById(R.id.fujifilm_sdk_toolbar_left_button);
        Button right = activity.findViewById(R.id.fujifilm_sdk_toolbar_right_button);
        View back = activity.findViewById(R.id.fujifilm_sdk_toolbar_back_button);
        TextView title = activity.findViewById(R.id.fujifilm_sdk_toolbar_text_view);
        // Kept so the reset below can be compared with the colour the bar started with.
        int defaultBar = ((ColorDrawable) bar.getBackground()).getColor();

        // The left script is say('it\\'s') in the JSON text, so it decodes to say('it\'s');
        // #112233 has no alpha and is expected to come out opaque, as 0xff112233.
        fromPage(activity, p -> p.setCustomStatusBarButtonsAndColors("{\"buttons\":{"
                + "\"left\":{\"visible\":true,\"text\":\"Edit\",\"javascript\":\"say('it\\\\'s')\"},"
                + "\"right\":{\"visible\":true,\"text\":\"Done\",\"javascript\":\"fromRight()\"}},"
                + "\"colors\":{\"barColor\":\"#112233\",\"leftButtonColor\":\"#FF0000\"}}"));
        assertEquals(View.VISIBLE, left.getVisibility());
        assertEquals("Edit", left.getText().toString());
        // A visible left button takes the back button's place.
        assertEquals(View.GONE, back.getVisibility());
        assertEquals("Done", right.getText().toString());
        assertEquals(0xff112233, ((ColorDrawable) bar.getBackground()).getColor());
        assertEquals(0xffff0000, left.getCurrentTextColor());
        left.performClick();
        right.performClick();
        idle();
        List<String> scripts = scripts(activity);
        // Button scripts are JavaScript already: they reach the page unchanged.
        assertEquals(Arrays.asList("say('it\\'s')", "fromRight()"), scripts.subList(scripts.size() - 2, scripts.size()));

        fromPage(activity, p -> p.updateStatusBar("Cart", false, true, ""));
        assertEquals("Cart", title.getText().toString());
        assertEquals(View.GONE, right.getVisibility());

        // After the reset the left button is hidden, the back and right buttons are shown, the
        // right button's text is empty, and the bar has its starting colour again.
        fromPage(activity, p -> p.resetStatusBar(true, true, 0));
        assertEquals(View.GONE, left.getVisibility());
        assertEquals(View.VISIBLE, back.getVisibility());
        assertEquals(View.VISIBLE, right.getVisibility());
        assertEquals("", right.getText().toString());
        assertEquals(defaultBar, ((ColorDrawable) bar.getBackground()).getColor());
        // A colour the bar can't read leaves the colours as they are; the buttons still change.
        fromPage(activity, p -> p.setCustomStatusBarButtonsAndColors("{\"buttons\":{\"left\":{\"visible\":true,"
                + "\"text\":\"Back\"}},\"colors\":{\"barColor\":\"dark teal\"}}"));
        assertEquals("Back", left.getText().toString());
        assertEquals(defaultBar, ((ColorDrawable) bar.getBackground()).getColor());
        // The right button is the exit button again: it asks whether to leave.
        right.performClick();
        idle();
        assertEquals(activity.getString(R.string.are_you_sure_txt), content(RecordingWebView.latestDialog(activity)));

        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        int children = decor.getChildCount();
        // The overlay colour is traced as 255, 128, 0 giving RGB ff8000, and 0.5 × 255 = 127.5
        // ending as alpha 0x7f, so the fraction is truncated rather than rounded.
        fromPage(activity, p -> p.showNavigationBarOverlay(255, 128, 0, 0.5f));
        // The overlay is added as the last child of the decor view, and hiding it removes just
        // that child.
        assertEquals(children + 1, decor.getChildCount());
        View overlay = decor.getChildAt(children);
        assertEquals(0x7fff8000, ((ColorDrawable) overlay.getBackground()).getColor());
        fromPage(activity, p -> p.hideNavigationBarOverlay());
        assertEquals(children, decor.getChildCount());
    }

    @Test
    public void waitingDialogsAndAlertWithButtons() throws Exception {
        FujifilmSPASDKActivity activity = loaded();
        TextView title = activity.findViewById(R.id.fujifilm_sdk_toolbar_text_view);

        // The activity opens with the wait dialog up; the page hides it when ready.
        MaterialDialog wait = RecordingWebView.latestDialog(activity);
        assertEquals(activity.getString(R.string.wait_msg), content(wait));
        fromPage(activity, p -> p.showHideProcessing(false, "Prints", false, false));
        assertFalse(wait.isShowing());
        assertEquals("Prints", title.getText().toString());
        fromPage(activity, p -> p.showHideProcessing(true, "Prints", false, false));
        // The same dialog object shows again, so the hide above dismissed it and did not discard
        // it.
        assertTrue(wait.isShowing());
        fromPage(activity, p -> p.showHideProcessing2(false, -1, null, null));
        assertFalse(wait.isShowing());
        // showHideProcessing2 with -1 and nulls toggles the same wait dialog.
        fromPage(activity, p -> p.showHideProcessing2(true, -1, null, null));
        assertTrue(wait.isShowing());

        fromPage(activity, p -> p.showHideTextProcessing(true, "Uploading", "3 of 5"));
        // Text processing uses a dialog of its own, with the first string as its title and the
        // second as its content.
        MaterialDialog text = RecordingWebView.latestDialog(activity);
        assertTrue(text.isShowing());
        assertEquals("Uploading", text.getTitleView().getText().toString());
        assertEquals("3 of 5", content(text));
        fromPage(activity, p -> p.showHideTextProcessing(false, "", ""));
        assertFalse(text.isShowing());

        // The first button is expected as the negative action and the second as the positive one;
        // the second's script decodes to say('it\'s').
        fromPage(activity, p -> p.showAlert("{\"Message\":\"Remove this print?\",\"Buttons\":["
                + "{\"Name\":\"Keep\",\"Javascript\":\"fromKeep()\"},"
                + "{\"Name\":\"Remove\",\"Javascript\":\"say('it\\\\'s')\"}]}"));
        MaterialDialog alert = RecordingWebView.latestDialog(activity);
        assertTrue(alert.isShowing());
        assertEquals("Remove this print?", content(alert));
        assertEquals("Keep", alert.getActionButton(DialogAction.NEGATIVE).getText().toString());
        assertEquals("Remove", alert.getActionButton(DialogAction.POSITIVE).getText().toString());
        // Clicking an alert button dismisses the alert and sends that button's script unchanged,
        // as the toolbar buttons do.
        alert.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertFalse(alert.isShowing());
        List<String> scripts = scripts(activity);
        assertEquals("say('it\\'s')", scripts.get(scripts.size() - 1));
    }

    @Test
    public void analyticsEventsAndCartCountBecomeLocalBroadcasts() throws Exception {
        FujifilmSPASDKActivity activity = loaded();
        // Registered before the page calls, so no broadcast is missed.
        List<Intent> received = analytics(activity);
        // All calls run in one bridge call, so the broadcasts can be checked in the order they
        // were sent.
        fromPage(activity, page -> {
            page.sendAnalytics("photoEdited", attrs("hasBeenEdited", true));
            page.sendAnalytics("continueShopping", attrs("screen", "cart"));
            page.sendAnalytics("addToCart", attrs("status", "success", "duration", "1200", "itemAdded", "4x6",
                    "addedDelivery", "pickup", "addedPickup", "store"));
            // Without a duration, adding to the cart is not reported.
            page.sendAnalytics("addToCart", attrs("status", "success", "itemAdded", "4x6",
                    "addedDelivery", "pickup", "addedPickup", "store"));
            page.sendAnalytics("itemComposed", attrs("productComposed", "mug", "composedSource", "local",
                    "composedDelivery", "mail", "composedPickup", "none"));
            page.sendAnalytics("detailsViewed", attrs("itemDetailsViewed", "book", "detailedSource", "local",
                    "detailedDelivery", "mail", "detailedPickup", "none"));
            page.sendAnalytics("itemPurchased", attrs("productPurchased", "4x6", "quantityPurchased", "3",
                    "purchasedDelivery", "pickup", "purchasePickup", "store", "purchasedUnitPrice", 0.29));
            page.sendAnalytics("orderComplete", attrs("numberOfItems", 3, "orderTotal", 12.5, "storeNumber", "77"));
            page.sendAnalytics("checkoutStarted", attrs("numberOfItems", 2, "isPreservedCart", true));
            page.sendAnalytics("storesSearched", attrs("searchZip", "02139", "searchRadius", 25, "searchLongitude", -71.1));
            page.sendAnalytics("removedFromCart", attrs("productRemoved", "mug"));
            page.sendAnalytics("productEdited", attrs());
            page.sendAnalytics("storeFavorited", attrs("favoritedStoreNumber", "77"));
            page.updateCartItemCount(3, "host_user");
            // The same count again is no news.
            page.updateCartItemCount(3, "host_user");
        });

        // 15 calls give 13 rows: the addToCart without a duration and the repeated cart count send
        // nothing. Each row names the event, one extra and its value with its Java type: the
        // string "1200" arrives as 1200L and "3" arrives as the int 3.
        Object[][] expected = {
                {"ACTION_PRINT_EDITED", "EXTRA_HAS_BEEN_EDITED", true},
                {"ACTION_CONTINUE_SHOPPING", "EXTRA_CONTINUE_SHOPPING_SCREEN", "cart"},
                {"ACTION_ITEM_ADDED_TO_CART", "EXTRA_ITEMS_ADDED_TO_CART_DURATION", 1200L},
                {"ACTION_ITEM_COMPOSED", "EXTRA_PRODUCT_CODE", "mug"},
                {"ACTION_ITEM_DETAILS_VIEWED", "EXTRA_PRODUCT_CODE", "book"},
                {"ACTION_ITEM_PURCHASED", "EXTRA_QTY_OF_ITEM_PURCHASED", 3},
                {"ACTION_ORDER_COMPLETED", "EXTRA_ORDER_TOTAL", 12.5},
                {"ACTION_CHECKOUT_STARTED", "EXTRA_IS_PRESERVED_CART", true},
                {"ACTION_STORE_SEARCHED", "EXTRA_STORE_SEARCHED_LONGITUDE", -71.1},
                {"ACTION_PRODUCT_REMOVED", "EXTRA_PRODUCT_CODE", "mug"},
                {"ACTION_PRODUCT_EDITED", "EXTRA_PRODUCT_CODE", null},
                {"ACTION_STORE_FAVORITED", "EXTRA_FAVORITED_STORE_NUMBER", "77"},
                {"ACTION_CART_ITEM_COUNT_UPDATED", "EXTRA_CART_ITEM_COUNT", 3},
        };
        // A count mismatch means an event was dropped or an extra one was sent.
        assertEquals(expected.length, received.size());
        for (int i = 0; i < expected.length; i++) {
            Intent intent = received.get(i);
            // Bundle.get keeps the boxed type, so equality also checks the type: Integer 3 is not
            // Long 3. An extra that is absent compares as null, as productEdited expects.
            assertArrayEquals(expected[i], new Object[] {intent.getStringExtra(FujifilmSPA.Analytics.EVENT),
                    expected[i][1], intent.getExtras().get((String) expected[i][1])});
        }
    }

    @Test
    public void exitEventDataGoesWithTheExitBroadcast() throws Exception {
        FujifilmSPASDKActivity activity = loaded();
        List<Intent> received = analytics(activity);
        fromPage(activity, p -> {
            // The exit event alone broadcasts nothing; its exit point and item count, with "2"
            // read as an int, travel in the one broadcast the cancel causes.
            p.sendAnalytics("exit", attrs("exitPoint", "Cart", "itemsPurchased", "2"));
            p.onCancel();
        });

        assertEquals(1, received.size());
        Intent exit = received.get(0);
        assertEquals("ACTION_EXIT", exit.getStringExtra(FujifilmSPA.Analytics.EVENT));
        assertEquals("Cart", exit.getStringExtra("EXTRA_EXIT_POINT"));
        assertEquals(2, exit.getIntExtra("EXTRA_NUMBER_OF_ITEMS_PURCHASED", 0));
        assertEquals("Cancel Button", exit.getStringExtra("EXTRA_EXIT_METHOD"));
    }

    @Test
    public void rotationFlagsAnswerTheFlagsTheHostSet() throws Exception {
        Map<String, Serializable> options = new HashMap<>();
        options.put(FujifilmSPA.EXTRA_URLS_ROTATED, true);
        FujifilmSPASDKActivity activity = open(options);
        HostAppExample.finishPageLoad(activity);
        int before = scripts(activity).size();
        // Exactly one script follows the call, and it carries the flag the host set in the
        // checkout options.
        fromPage(activity, p -> p.getRotationFlags());
        List<String> scripts = scripts(activity);
        assertEquals(Collections.singletonList("fromAppGetURLsAlreadyRotated(true)"), scripts.subList(before, scripts.size()));
    }

    @Test
    public void iconFontComesFromAssetsAndOtherSchemesStayOut() throws Exception {
        FujifilmSPASDKActivity activity = loaded();
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        for (String ext : new String[] {"ttf", "woff"}) {
            // The query string does not stop the match; the response takes its MIME type from the
            // extension and its bytes from the same-named asset.
            WebResourceResponse response = client.shouldInterceptRequest(webView,
                    request("https://stage.photoprintsvc.example/spa/Icons/FujiIcons." + ext + "?v=3"));
            assertEquals("font/" + ext, response.getMimeType());
            assertArrayEquals(ByteStreams.toByteArray(activity.getAssets().open("Files/Fonts/FujiIcons." + ext)),
                    ByteStreams.toByteArray(response.getData()));
        }
        // null lets the WebView load the page itself.
        assertNull(client.shouldInterceptRequest(webView, request(STAGE_PAGE)));

        // true means the activity handles the mailto link; the https terms page stays in the
        // WebView.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("mailto:help@example.com")));
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://stage.webservices.photoservices.example/spa/terms")));
    }

    @Test
    public void pageNotLoadedIn20SecondsShowsServerUnavailable() throws Exception {
        FujifilmSPASDKActivity activity = open(null);
        // The activity's own timer cannot be sped up: it is stopped, and its task runs on a
        // thread of its own as the timer would run it after 20 s.
        Field timerField = FujifilmSPASDKActivity.class.getDeclaredField("mWebViewLoadTimeoutTimer");
        timerField.setAccessible(true);
        ((Timer) timerField.get(activity)).cancel();
        // The task is an inner class, so its constructor takes the activity as its outer instance.
        Constructor<?> task = Class.forName(FujifilmSPASDKActivity.class.getName() + "$webViewLoadTimeoutTask")
                .getDeclaredConstructor(FujifilmSPASDKActivity.class);
        task.setAccessible(true);
        // Running it off the main thread and then idling matches how the timer's thread would post
        // its UI work.
        Thread timerThread = new Thread((Runnable) task.newInstance(activity));
        timerThread.start();
        timerThread.join();
        idle();

        MaterialDialog dialog = RecordingWebView.latestDialog(activity);
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.server_failed), content(dialog));
        // On timeout the WebView is sent to about:blank and the "Android" interface is gone, so
        // the page can no longer call the bridge.
        assertEquals("about:blank", shadowOf(webView(activity)).getLastLoadedUrl());
        assertNull(RecordingWebView.of(activity).getJavascriptInterface("Android"));
    }

    @Test
    public void webViewErrorsShowFatalOrNoInternetButServiceAssetErrorsAreIgnored() throws Exception {
        FujifilmSPASDKActivity activity = loaded();
        MaterialDialog before = RecordingWebView.latestDialog(activity);
        for (String url : new String[] {"https://stage.photoprintsvc.example/spa/v3/logs",
                "https://stage.photoprintsvc.example/spa/catalogs/1/assets/a.png",
                "https://stage.photoprintsvc.example/Icons/FujiIcons.woff"}) {
            webViewError(activity, WebViewClient.ERROR_CONNECT, url);
        }
        // The same dialog object is still the latest, so errors on logs, catalog assets and the
        // icon font show nothing new.
        assertSame(before, RecordingWebView.latestDialog(activity));

        // A failed host lookup on the main page gives the no-internet message, with a positive
        // button that exits the shop.
        webViewError(activity, WebViewClient.ERROR_HOST_LOOKUP, STAGE_PAGE);
        MaterialDialog noInternet = RecordingWebView.latestDialog(activity);
        assertTrue(noInternet.isShowing());
        assertEquals(activity.getString(R.string.no_internet_upload_failure), content(noInternet));
        assertEquals(activity.getString(R.string.exit_shop_txt),
                noInternet.getActionButton(DialogAction.POSITIVE).getText().toString());

        // A fresh shop, so that the dialog found below belongs to the bad-URL error only.
        FujifilmSPASDKActivity other = loaded();
        webViewError(other, WebViewClient.ERROR_BAD_URL, STAGE_PAGE);
        MaterialDialog fatal = RecordingWebView.latestDialog(other);
        assertTrue(fatal.isShowing());
        assertEquals(other.getString(R.string.handle_fatal_error), content(fatal));
    }

    @Test
    public void losingTheNetworkShowsLostConnectionUntilItReturns() throws Exception {
        FujifilmSPASDKActivity activity = loaded();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();

        // A disconnected Wi-Fi network becomes the active one; the activity learns of it only
        // through the connectivity broadcast sent next.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        MaterialDialog lost = RecordingWebView.latestDialog(activity);
        assertTrue(lost.isShowing());
        assertEquals(activity.getString(R.string.no_internet_error_msg), content(lost));

        // Putting the original network back and broadcasting again must dismiss the same dialog.
        shadowOf(cm).setActiveNetworkInfo(online);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertFalse(lost.isShowing());
    }

    @Test
    public void handleErrorShowsTheMessageOfItsCode() throws Exception {
        FujifilmSPASDKActivity activity = loaded();
        // The status code, not the message text, picks the dialog text: server unavailable gives
        // the server-failed message.
        fromPage(activity, p -> p.handleError("catalog failed", "fatal", FFSDKStatusCode.SERVER_UNAVAILABLE.getValue()));
        MaterialDialog dialog = RecordingWebView.latestDialog(activity);
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.server_failed), content(dialog));

        // An invalid key closes the shop at once with that status.
        FujifilmSPASDKActivity other = loaded();
        MaterialDialog before = RecordingWebView.latestDialog(other);
        fromPage(other, p -> p.handleError("bad key", "fatal", FFSDKStatusCode.INVALID_API_KEY.getValue()));
        // An invalid key finishes the shop without a new dialog.
        assertTrue(other.isFinishing());
        assertSame(before, RecordingWebView.latestDialog(other));
        // -1 is the fallback used when the extra is missing, so the check proves that the result
        // intent carries the code.
        assertEquals(FFSDKStatusCode.INVALID_API_KEY.getValue(),
                shadowOf(other).getResultIntent().getIntExtra("STATUS_CODE", -1));
    }
}
