/*
 * Robolectric tests of the host-facing side of the SDK. Each test drives FujifilmSPA.checkout from
 * a plain Activity or the Application, may build FujifilmSPASDKActivity from the intent that was
 * started, and checks what comes back. setUp records every local broadcast with the closed and
 * stopped actions. finishedWith compares the activity's result intent with the last recorded
 * broadcast, so each exit is checked on both channels. Page-side calls go through
 * RecordingWebView, and status codes are read back as FFSDKStatusCode ordinals.
 */
package com.elsadex.libs.spa;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.elsadex.libs.spa.listeners.CartItemListener;
import com.elsadex.libs.spa.models.CartItemDetails;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 6: the jobs a host app runs through FujifilmSPA and the activity's exits. */
@RunWith(RobolectricTestRunner.class)
public class HostJobsTest {
    /**
     * The page loaded for the Stage environment when no custom dev URL is in effect.
     */
    private static final String STAGE_URL = "https://stage.webservices.photoservices.example/spa/SDK";
    private Activity host;
    /**
     * Filled in arrival order by the receiver registered in setUp; finishedWith only looks at the
     * last entry.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        RecordingWebView.forgetEarlierShops();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // Both actions share one receiver, so closing and stopping appear in one ordered list.
        IntentFilter filter = new IntentFilter(FujifilmSPA.ACTION_CLOSED_PHOTO_SERVICE);
        filter.addAction(FujifilmSPA.ACTION_SDK_STOPPED);
        LocalBroadcastManager.getInstance(host).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Resets the dev URL after every test, so a URL set in
        // customDevUrlReplacesTheStagePageUntilSetEmpty cannot change the page other tests load.
        FujifilmSPA.getInstance().setCustomDevUrl(null);
    }

    private ArrayList<FFImage> oneImage() throws Exception {
        ArrayList<FFImage> images = new ArrayList<>();
        // A real, decodable JPEG in the host's files directory, so the image checks at launch
        // pass.
        images.add(new FFImage(HostAppExample.writeJpeg(host.getFilesDir(), "one.jpg", 0xffcc3300).getPath()));
        return images;
    }

    private static Map<String, Serializable> options(String key, Serializable value) {
        Map<String, Serializable> options = new HashMap<>();
        options.put(key, value);
        return options;
    }

    /**
     * Fixed arguments: request code 7 and api key "key" on Stage, the flag set to true and the
     * Home launch page. The context may be an Activity or the Application.
     */
    private void checkout(Context context, String userId, String promo, ArrayList<FFImage> images,
                          Map<String, Serializable> options) {
        FujifilmSPA.getInstance().checkout(context, 7, "key", FujifilmSPA.SdkEnvironment.Stage, userId, true,
                images, promo, FujifilmSPA.LaunchPage.Home, options);
    }

    private ActivityController<FujifilmSPASDKActivity> launch(String userId, String promo, ArrayList<FFImage> images,
                                                              Map<String, Serializable> options) {
        checkout(host, userId, promo, images, options);
        // Takes the intent the host just started and runs the activity through setup to the
        // resumed state. The page load is not completed here.
        return Robolectric.buildActivity(FujifilmSPASDKActivity.class, shadowOf(host).getNextStartedActivity()).setup();
    }

    private ActivityController<FujifilmSPASDKActivity> launch() throws Exception {
        return launch("host_user", "", oneImage(), null);
    }

    /**
     * The status the activity finished with; the same status and exit method reached the host's
     * broadcast. Then the activity is destroyed, which broadcasts ACTION_SDK_STOPPED.
     */
    private FFSDKStatusCode finishedWith(ActivityController<FujifilmSPASDKActivity> controller, int exitMethod) {
        // Runs the work posted to the main thread, so the finish and its broadcast have happened
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
        Intent result = shadowOf(controller.get()).getResultIntent();
        Intent broadcast = broadcasts.get(broadcasts.size() - 1);
        assertEquals(FujifilmSPA.ACTION_CLOSED_PHOTO_SERVICE, broadcast.getAction());
        for (Intent sent : new Intent[] {result, broadcast}) {
            assertEquals(exitMethod, sent.getIntExtra(FujifilmSPA.EXTRA_EXIT_METHOD, -1));
            assertEquals(result.getStringExtra(FujifilmSPA.EXTRA_STATUS_MESSAGE), sent.getStringExtra(FujifilmSPA.EXTRA_STATUS_MESSAGE));
        }
        int code = result.getIntExtra(FujifilmSPA.EXTRA_STATUS_CODE, -1);
        // The different defaults, -1 and -2, make a status missing from either intent fail instead
        // of matching.
        assertEquals(code, broadcast.getIntExtra(FujifilmSPA.EXTRA_STATUS_CODE, -2));
        // Destroying the activity is what sends ACTION_SDK_STOPPED, so that action must be the
        // newest broadcast afterwards.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FujifilmSPA.ACTION_SDK_STOPPED, broadcasts.get(broadcasts.size() - 1).getAction());
        // Uses the code as an ordinal, as FFSDKStatusCode.getValue does. A missing code of -1
        // would fail here with an index error.
        return FFSDKStatusCode.values()[code];
    }

    /**
     * Only an Activity context with no dont-provide-status option is started for result with
     * request code 7. Setting the option, even to false, gives request code -1 and
     * FLAG_ACTIVITY_NEW_TASK. An Application context also adds FLAG_ACTIVITY_NEW_TASK.
     */
    @Test
    public void checkoutStartsForResultOnlyFromAnActivityWithoutDontProvideStatus() throws Exception {
        checkout(host, "host_user", "", oneImage(), null);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(7, started.requestCode);
        assertEquals(0, started.intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        checkout(host, "host_user", "", oneImage(), options(FujifilmSPA.EXTRA_DONT_PROVIDE_STATUS, false));
        started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(-1, started.requestCode);
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        Application app = RuntimeEnvironment.getApplication();
        checkout(app, "host_user", "", oneImage(), null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(FujifilmSPASDKActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Sends 130 URL images: the intent carries the first 100, as the same objects in the same
     * order, while the caller's list keeps all 130.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void checkoutSendsOnlyTheFirst100Images() throws Exception {
        ArrayList<FFImage> images = new ArrayList<>();
        for (int i = 0; i < 130; i++) {
            images.add(new FFImage(new URL("https://photos.example/" + i + ".jpg")));
        }
        checkout(host, "host_user", "", images, null);
        List<FFImage> sent = (List<FFImage>) shadowOf(host).getNextStartedActivity()
                .getSerializableExtra(FujifilmSPA.EXTRA_URIS);
        assertEquals(100, sent.size());
        assertSame(images.get(0), sent.get(0));
        assertSame(images.get(99), sent.get(99));
        assertEquals(130, images.size());
    }

    /**
     * An empty image list launches nothing when adding photos is disabled, but starts the activity
     * when adding is allowed. With no network nothing starts, and the host gets a dialog with the
     * no-internet upload message instead.
     */
    @Test
    public void checkoutLaunchesNothingWithoutImagesWhenAddingIsDisabledOrWhenOffline() throws Exception {
        checkout(host, "host_user", "", new ArrayList<FFImage>(), options(FujifilmSPA.EXTRA_ADD_MORE_PHOTOS_DISABLED, true));
        assertNull(shadowOf(host).getNextStartedActivity());
        checkout(host, "host_user", "", new ArrayList<FFImage>(), options(FujifilmSPA.EXTRA_ADD_MORE_PHOTOS_DISABLED, false));
        assertEquals(FujifilmSPASDKActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());

        // A null active network makes the device appear offline.
        shadowOf((ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        checkout(host, "host_user", "", oneImage(), null);
        assertNull(shadowOf(host).getNextStartedActivity());
        MaterialDialog dialog = RecordingWebView.latestDialog(host);
        assertTrue(dialog.isShowing());
        assertEquals(host.getString(R.string.no_internet_upload_failure), dialog.getContentView().getText().toString());
    }

    /**
     * The count the page saves for host_user is returned for host_user only; another user id gets
     * 0. The listener is called before getCartItemDetails returns, since the list is checked right
     * after.
     */
    @Test
    public void cartItemDetailsAnswerTheCountThePageSaved() throws Exception {
        RecordingWebView.page(launch().get()).updateCartItemCount(3, "host_user");
        final List<Integer> counts = new ArrayList<>();
        CartItemListener listener = new CartItemListener() {
            @Override
            public void onCartItemDetailsFinished(CartItemDetails details) {
                counts.add(details.getmCartItemCount());
            }
        };
        FujifilmSPA.getInstance().getCartItemDetails(host, "key", "host_user", listener);
        FujifilmSPA.getInstance().getCartItemDetails(host, "key", "other_user", listener);
        assertEquals("[3, 0]", counts.toString());
    }

    /**
     * Surrounding spaces are trimmed from the dev URL, and setting it to an empty string brings
     * back STAGE_URL.
     */
    @Test
    public void customDevUrlReplacesTheStagePageUntilSetEmpty() throws Exception {
        FujifilmSPA.getInstance().setCustomDevUrl(" https://dev.example/spa ");
        WebView webView = launch().get().findViewById(R.id.webView);
        assertEquals("https://dev.example/spa", shadowOf(webView).getLastLoadedUrl());

        FujifilmSPA.getInstance().setCustomDevUrl("");
        webView = launch().get().findViewById(R.id.webView);
        assertEquals(STAGE_URL, shadowOf(webView).getLastLoadedUrl());
    }

    /**
     * Checks made at launch finish the activity with exit method 2. They reject a user id with a
     * hyphen, a user id of 51 characters, a promo code with a hyphen, and a missing file when
     * adding photos is disabled. A 50-character id with SAVE10 passes and loads STAGE_URL.
     */
    @Test
    public void launchChecksEndTheActivityWithTheirStatus() throws Exception {
        // u_ plus 48 digits makes 50 characters, the longest id accepted; appending 1 makes it 51.
        String fifty = "u_345678901234567890123456789012345678901234567890";
        assertEquals(FFSDKStatusCode.USERID_INVALID_FORMAT, finishedWith(launch("host-user", "", oneImage(), null), 2));
        assertEquals(FFSDKStatusCode.USERID_INVALID_FORMAT, finishedWith(launch(fifty + "1", "", oneImage(), null), 2));
        assertEquals(FFSDKStatusCode.PROMOCODE_INVALID_FORMAT, finishedWith(launch("host_user", "SAVE-10", oneImage(), null), 2));
        ArrayList<FFImage> invalid = new ArrayList<>();
        invalid.add(new FFImage(host.getFilesDir() + "/missing.jpg"));
        assertEquals(FFSDKStatusCode.NO_VALID_IMAGES, finishedWith(launch("host_user", "", invalid,
                options(FujifilmSPA.EXTRA_ADD_MORE_PHOTOS_DISABLED, true)), 2));

        FujifilmSPASDKActivity activity = launch(fifty, "SAVE10", oneImage(), null).get();
        assertFalse(activity.isFinishing());
        assertEquals(STAGE_URL, shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    /**
     * Colours reach the page as #rrggbb with the alpha dropped. 0xff123456 becomes #123456 for
     * normal buttons, and the fourth argument, 0xff654321, becomes #654321 for pressed ones.
     */
    @Test
    public void loadedPageGetsPromoCodeAndBranding() throws Exception {
        Map<String, Serializable> options = options(FujifilmSPA.EXTRA_CUSTOM_BRANDING_INFO,
                new FFBrandingInfo(Color.WHITE, 0xff123456, Color.BLACK, 0xff654321));

        JsonObject data = SavedDataTest.init2Data(launch("host_user", "SAVE10", oneImage(), options).get());
        assertEquals("SAVE10", data.get("promoCode").getAsString());
        JsonObject buttons = data.getAsJsonObject("brandingInfo").getAsJsonObject("buttonStyles");
        assertEquals("#123456", buttons.getAsJsonObject("normalState").get("backgroundColor").getAsString());
        assertEquals("#654321", buttons.getAsJsonObject("pressedState").get("backgroundColor").getAsString());
    }

    /**
     * Exit methods seen here: back press and confirm gives 0, and the toolbar right button and
     * confirm gives 2. Order complete then close gives 1, with the order id in the message. A
     * cancel from the page gives 2 with no confirmation.
     */
    @Test
    public void exitsReportStatusAndExitMethodToTheHost() throws Exception {
        ActivityController<FujifilmSPASDKActivity> controller = launch();
        controller.get().onBackPressed();
        RecordingWebView.latestDialog(controller.get()).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(FFSDKStatusCode.USER_CANCELED, finishedWith(controller, 0));

        controller = launch();
        controller.get().findViewById(R.id.fujifilm_sdk_toolbar_right_button).performClick();
        RecordingWebView.latestDialog(controller.get()).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(FFSDKStatusCode.USER_CANCELED, finishedWith(controller, 2));

        controller = launch();
        RecordingWebView.page(controller.get()).orderComplete("A1");
        RecordingWebView.page(controller.get()).close();
        assertTrue(shadowOf(controller.get()).getResultIntent().getStringExtra(FujifilmSPA.EXTRA_STATUS_MESSAGE).contains("A1"));
        assertEquals(FFSDKStatusCode.ORDER_COMPLETE, finishedWith(controller, 1));

        controller = launch();
        RecordingWebView.page(controller.get()).onCancel();
        assertEquals(FFSDKStatusCode.USER_CANCELED, finishedWith(controller, 2));
    }

    /**
     * EXTRA_CLOSE_SDK in the launch options closes the activity at once with FATAL_ERROR. The same
     * extra in an ACTION_DATA_RESPONSE broadcast closes a running activity with the status code it
     * carries, or with FATAL_ERROR when it carries none.
     */
    @Test
    public void hostCanCloseTheSdkAtLaunchOrLater() throws Exception {
        assertEquals(FFSDKStatusCode.FATAL_ERROR, finishedWith(launch("host_user", "", oneImage(),
                options(FujifilmSPA.EXTRA_CLOSE_SDK, true)), 2));

        ActivityController<FujifilmSPASDKActivity> controller = launch();
        LocalBroadcastManager.getInstance(host).sendBroadcast(new Intent(FujifilmSPA.ACTION_DATA_RESPONSE)
                .putExtra(FujifilmSPA.EXTRA_CLOSE_SDK, true)
                .putExtra(FujifilmSPA.EXTRA_STATUS_CODE, FFSDKStatusCode.SERVER_UNAVAILABLE.getValue()));
        assertEquals(FFSDKStatusCode.SERVER_UNAVAILABLE, finishedWith(controller, 2));

        controller = launch();
        LocalBroadcastManager.getInstance(host).sendBroadcast(new Intent(FujifilmSPA.ACTION_DATA_RESPONSE)
                .putExtra(FujifilmSPA.EXTRA_CLOSE_SDK, true));
        assertEquals(FFSDKStatusCode.FATAL_ERROR, finishedWith(controller, 2));
    }
}
