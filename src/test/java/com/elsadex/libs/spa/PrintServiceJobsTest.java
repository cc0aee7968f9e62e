/*
 * Runs the SDK activity end to end against PrintServiceStub, which is started once for the whole
 * class, to check thumbnails, uploads, cart checkout, URL imports and the remote log. launch
 * builds a host activity, calls checkout on Stage and builds the activity from the intent checkout
 * started, then the tests call the page interface through RecordingWebView.page and wait for
 * scripts with await. Photos are single-colour JPEGs in the app's files directory, so a thumbnail
 * or upload can be checked by its colour or by its bytes. Several tests register receivers that
 * answer the activity's broadcasts as a host would, and one serves a photo from a local
 * HttpServer.
 */
package com.elsadex.libs.spa;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;

import com.afollestad.materialdialogs.MaterialDialog;
import com.elsadex.libs.spa.models.ImageRequest;
import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpServer;

import org.junit.BeforeClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import printservice.PrintServiceStub;

import static com.elsadex.libs.spa.RecordingWebView.await;
import static com.elsadex.libs.spa.RecordingWebView.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Thumbnails, uploads, add to cart, URL import and the remote log against the print-service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PrintServiceJobsTest {
    @Before
    public void forgetEarlierShops() {
        RecordingWebView.forgetEarlierShops();
    }


    private static final Pattern UPLOADED = Pattern.compile("fromAppGetUploadedImage\\((\\d+),'([^']+)', (\\d+), (\\d+)\\)");

    /**
     * Runs once for the class, so every test and its remote-log entries share one service.
     */
    @BeforeClass
    public static void startService() throws Exception {
        PrintServiceStub.start();
    }

    /** The host calls checkout on Stage with these photos; the started intent runs as the activity, and its page loads. */
    private FujifilmSPASDKActivity launch(String apiKey, String userId, Map<String, Serializable> extras, ArrayList<FFImage> images) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FujifilmSPA.getInstance().checkout(host, 1, apiKey, FujifilmSPA.SdkEnvironment.Stage, userId, true,
                images, "", FujifilmSPA.LaunchPage.Home, extras);
        // The intent checkout asked the host to start; building the activity from it gives the
        // activity the same extras.
        Intent started = shadowOf(host).getNextStartedActivity();
        FujifilmSPASDKActivity activity = Robolectric.buildActivity(FujifilmSPASDKActivity.class, started).setup().get();
        HostAppExample.finishPageLoad(activity);
        return activity;
    }

    /** A JPEG of one colour in the app's files. */
    private static File jpeg(String name, int color) throws Exception {
        return HostAppExample.writeJpeg(RuntimeEnvironment.getApplication().getFilesDir(), name, color);
    }

    private static ArrayList<FFImage> photos(FFImage... images) {
        return new ArrayList<>(Arrays.asList(images));
    }

    private FujifilmSPASDKActivity launchWithPhotos(Map<String, Serializable> extras) throws Exception {
        // Red is image 0 and blue is image 1, which the colour and file checks below rely on.
        return launch("example-api-key", "host_user", extras, photos(new FFImage(jpeg("red.jpg", Color.RED).getPath()),
                new FFImage(jpeg("blue.jpg", Color.BLUE).getPath())));
    }

    /** Runs the main looper until a dialog with the given message shows. */
    private static void awaitDialog(Activity activity, int message) throws Exception {
        // Polls every 20 ms for up to 10 s, running the main looper each round so the dialog can
        // be shown.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // Only a showing MaterialDialog whose content text equals the string resource
                // counts.
                if (dialog.isShowing() && dialog instanceof MaterialDialog && activity.getString(message)
                        .equals(((MaterialDialog) dialog).getContentView().getText().toString())) {
                    return;
                }
            }
            // Fails once the deadline passes without a match.
            assertTrue("no dialog: " + activity.getString(message), System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    private static String uid(FujifilmSPASDKActivity activity, int index) throws Exception {
        // Reads the first user-image list the page got and steps through its identifiers index + 1
        // times. For example, index 1 finds twice and returns the second image's identifier.
        Matcher m = Pattern.compile("\"uniqueIdentifier\":\"([^\"]+)\"").matcher(await(activity, "fromAppGetUserImages(", 1).get(0));
        for (int i = 0; i <= index; i++) {
            assertTrue(m.find());
        }
        // The identifier is URL-encoded, the form in which the tests pass it to imagesAddedToCart.
        return URLEncoder.encode(m.group(1), "UTF-8");
    }

    /** Asserts each thumbnail is a one-line JPEG data URI whose centre has the expected colour. */
    private static void assertThumbnails(List<String> scripts, int... colors) {
        // Requires a single-line base64 data URI followed by the image index, which selects the
        // expected colour.
        Pattern thumbnail = Pattern.compile("fromAppGetThumbnail\\('data:image/jpeg;base64,([A-Za-z0-9+/=]+)',(\\d+)\\)");
        // Exactly one thumbnail is expected per colour.
        assertEquals(colors.length, scripts.size());
        for (String script : scripts) {
            Matcher m = thumbnail.matcher(script);
            assertTrue(script, m.matches());
            byte[] jpeg = Base64.decode(m.group(1), Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
            int expected = colors[Integer.parseInt(m.group(2))];
            // JPEG is lossy, so each channel may differ by up to 39. For example, a red of (250,
            // 3, 2) passes for Color.RED.
            assertTrue(script.substring(0, 40), Math.abs(Color.red(pixel) - Color.red(expected)) < 40
                    && Math.abs(Color.green(pixel) - Color.green(expected)) < 40
                    && Math.abs(Color.blue(pixel) - Color.blue(expected)) < 40);
        }
    }

    @Test
    public void pageInitSendsThumbnailOfEachPhoto() throws Exception {
        FujifilmSPASDKActivity activity = launchWithPhotos(null);
        // Init with an empty configuration must send one thumbnail for each photo.
        page(activity).init("{}");
        assertThumbnails(await(activity, "fromAppGetThumbnail(", 2), Color.RED, Color.BLUE);
    }

    /** The host answers for a local photo with a bitmap, for a remote one with the path of its copy. */
    @Test
    public void thumbnailsFromHostAsBitmapOrPath() throws Exception {
        HashMap<String, Serializable> extras = new HashMap<>();
        // With this extra the activity asks the host for each thumbnail with an ACTION_GET_IMAGE
        // broadcast.
        extras.put(FujifilmSPA.EXTRA_SEND_BROADCAST_FOR_THUMBNAIL, true);
        final File yellow = jpeg("yellow.jpg", Color.YELLOW);
        FujifilmSPASDKActivity activity = launch("example-api-key", "host_user", extras,
                photos(new FFImage(jpeg("red.jpg", Color.RED).getPath()), new FFImage(new URL("https://photos.example/yellow.jpg"))));
        final LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(activity);
        final Intent[] pathAnswer = new Intent[1];
        broadcasts.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ImageRequest request = (ImageRequest) intent.getSerializableExtra("EXTRA_IMAGE_REQUEST");
                Intent response = new Intent("ACTION_GET_IMAGE_RESPONSE").putExtra("EXTRA_IMAGE_REQUEST", request);
                // Image 0 is answered with a 32 by 32 green bitmap, and the URL photo with the
                // path of yellow.jpg. The thumbnails are therefore green and yellow, not red and
                // whatever the URL would give.
                if (request.getImage().index == 0) {
                    Bitmap green = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
                    green.eraseColor(Color.GREEN);
                    response.putExtra("EXTRA_GENERATED_IMAGE", green);
                } else {
                    response.putExtra("EXTRA_GENERATED_IMAGE_STRING", yellow.getPath());
                    // The path answer is kept so it can be sent a second time below.
                    pathAnswer[0] = response;
                }
                broadcasts.sendBroadcast(response);
            }
        }, new IntentFilter("ACTION_GET_IMAGE"));
        page(activity).init("{}");
        assertThumbnails(await(activity, "fromAppGetThumbnail(", 2), Color.GREEN, Color.YELLOW);

        // The request was answered: the same answer again reaches no one.
        broadcasts.sendBroadcast(pathAnswer[0]);
        // Roughly one second of looper runs gives a stray answer time to produce a third
        // thumbnail.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Still two, so the repeated answer was ignored.
        assertEquals(2, await(activity, "fromAppGetThumbnail(", 2).size());
    }

    @Test
    public void addToCartUploadsPhotosAndCheckoutGivesTheirLocations() throws Exception {
        FujifilmSPASDKActivity activity = launchWithPhotos(null);
        // An empty list of identifiers uploads nothing; the page is told at once, and this reply
        // quotes "home" with double quotes.
        page(activity).imagesAddedToCart("", "home");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("fromAppImagesAddedToCart(\"home\")"), await(activity, "fromAppImagesAddedToCart(", 1));

        // With identifiers the reply uses single quotes and is followed by one upload result per
        // photo.
        page(activity).imagesAddedToCart(uid(activity, 0) + "," + uid(activity, 1), "home");
        assertEquals("fromAppImagesAddedToCart('home')", await(activity, "fromAppImagesAddedToCart(", 2).get(1));
        String[] locations = new String[2];
        for (String script : await(activity, "fromAppGetUploadedImage(", 2)) {
            Matcher m = UPLOADED.matcher(script);
            assertTrue(script, m.matches());
            assertEquals("64 48", m.group(3) + " " + m.group(4));
            int index = Integer.parseInt(m.group(1));
            locations[index] = m.group(2);
            // The index chooses the original file; the bytes fetched back from the location must
            // equal it, so the photo is stored unchanged.
            File original = new File(RuntimeEnvironment.getApplication().getFilesDir(), index == 0 ? "red.jpg" : "blue.jpg");
            assertTrue(m.group(2), m.group(2).startsWith("https://stage.webservices.photoservices.example/spa/v3/Files/"));
            assertTrue(Arrays.equals(Files.readAllBytes(original.toPath()), ByteStreams.toByteArray(new URL(m.group(2)).openStream())));
        }

        // The cart lists the images in the order asked, 1 then 0. Each slash of a location appears
        // as two backslashes and a slash, because the JSON sits inside a quoted script argument.
        page(activity).checkOutWithImagesInCart("1,0");
        String cart = await(activity, "fromAppGetImagesInCart(", 1).get(0);
        assertEquals("fromAppGetImagesInCart('[{\"imageIndex\":1,\"resourceLocation\":\"" + locations[1].replace("/", "\\\\/")
                + "\"},{\"imageIndex\":0,\"resourceLocation\":\"" + locations[0].replace("/", "\\\\/") + "\"}]')", cart);
    }

    /** Asks the host for data, then answers as the host would: with the completed images or with none. */
    private FujifilmSPASDKActivity launchAskingHostForData(String userId, final boolean answerWithImages) throws Exception {
        HashMap<String, Serializable> extras = new HashMap<>();
        // With this extra the activity asks the host for data before uploading, by an
        // ACTION_REQUEST_DATA_FOR_UPLOAD broadcast.
        extras.put(FujifilmSPA.EXTRA_REQUEST_ADDITIONAL_DATA_FOR_UPLOADS, true);
        final FujifilmSPASDKActivity activity = launch("example-api-key", userId, extras,
                photos(new FFImage(jpeg("red.jpg", Color.RED).getPath())));
        final LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(activity);
        broadcasts.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The request must come from "home" and hold the one launched image.
                assertEquals("home", intent.getStringExtra("INTERNAL_ADDING_FROM"));
                List<?> requested = (List<?>) intent.getSerializableExtra("EXTRA_REQUEST_DATA_FOR_UPLOAD_IMAGES");
                assertEquals(1, requested.size());
                Intent response = new Intent("ACTION_DATA_RESPONSE")
                        .putExtra("COMPLETED_IMAGES", answerWithImages ? new ArrayList<>(requested) : null)
                        .putExtra("INTERNAL_ADDING_FROM", "home");
                broadcasts.sendBroadcast(response);
            }
        }, new IntentFilter("ACTION_REQUEST_DATA_FOR_UPLOAD"));
        return activity;
    }

    @Test
    public void hostDataStartsUploadsOrFailsAddToCart() throws Exception {
        FujifilmSPASDKActivity activity = launchAskingHostForData("host_user", true);
        page(activity).imagesAddedToCart(uid(activity, 0), "home");
        assertEquals("fromAppImagesAddedToCart('home')", await(activity, "fromAppImagesAddedToCart(", 1).get(0));
        // Completed data lets the upload go ahead.
        assertTrue(UPLOADED.matcher(await(activity, "fromAppGetUploadedImage(", 1).get(0)).matches());

        activity = launchAskingHostForData("host_user", false);
        page(activity).imagesAddedToCart(uid(activity, 0), "home");
        // A null answer makes add to cart fail and shows the cannot_add_images_to_cart dialog.
        await(activity, "fromAppAddToCartFailure()", 1);
        awaitDialog(activity, R.string.cannot_add_images_to_cart);
    }

    @Test
    public void refusedUploadIsRetriedOnceThenFatalMessage() throws Exception {
        ArrayList<FFImage> images = photos(new FFImage(jpeg("red.jpg", Color.RED).getPath()));
        // An empty API key; the upload is refused and is tried twice in all before the
        // upload_failed_stage dialog appears.
        FujifilmSPASDKActivity activity = launch("", "host_user", null, images);
        page(activity).imagesAddedToCart(uid(activity, 0), "home");
        awaitDialog(activity, R.string.upload_failed_stage);
        // uploadTryCount is read from the caller's FFImage list after the failure.
        assertEquals(2, images.get(0).uploadTryCount);
    }

    /**
     * A photo behind an Authorization header, served over http to this test; the first refusals
     * requests are refused. The page adds it to the cart; returns the call the page got.
     */
    private String importPhotoBehindHeader(int refusals, AtomicInteger requests, byte[][] served) throws Exception {
        final byte[] jpeg = Files.readAllBytes(jpeg("red.jpg", Color.RED).toPath());
        // Hands the served bytes to the caller for comparison with the upload.
        served[0] = jpeg;
        // Port 0 lets the system pick a free port, which is read back for the photo's URL.
        HttpServer photos = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        photos.createContext("/", exchange -> {
            // Every request is counted. It is served only after the first refusals requests and
            // only with the expected header; otherwise it gets 401 with no body, since a length of
            // -1 means none.
            boolean allowed = requests.incrementAndGet() > refusals
                    && "Bearer secret-token".equals(exchange.getRequestHeaders().getFirst("Authorization"));
            exchange.sendResponseHeaders(allowed ? 200 : 401, allowed ? jpeg.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(allowed ? jpeg : new byte[0]);
            }
        });
        photos.start();
        try {
            FFImage image = new FFImage(new URL("http://127.0.0.1:" + photos.getAddress().getPort() + "/photo.jpg"));
            image.setAuthorizationHeader("Bearer secret-token");
            FujifilmSPASDKActivity activity = launch("example-api-key", "host_user", null, photos(image));
            page(activity).imagesAddedToCart(uid(activity, 0), "home");
            String uploaded = await(activity, "fromAppGetUploadedImage(", 1).get(0);
            Thread.sleep(300);
            return uploaded;
        } finally {
            // Stops the server at once, even when the import fails.
            photos.stop(0);
        }
    }

    @Test
    public void urlWithAuthorizationHeaderIsImportedByTheService() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        byte[][] served = new byte[1][];
        Matcher m = UPLOADED.matcher(importPhotoBehindHeader(0, requests, served));
        assertTrue(m.matches());
        // Image 0 with the numbers 64 48; the bytes at the uploaded location match the served
        // photo.
        assertEquals("0 64 48", m.group(1) + " " + m.group(3) + " " + m.group(4));
        assertTrue(Arrays.equals(served[0], ByteStreams.toByteArray(new URL(m.group(2)).openStream())));
        // The photo server was asked exactly once.
        assertEquals(1, requests.get());
    }

    @Test
    public void refusedImportIsTriedOnceMore() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // One refusal is followed by a successful second request.
        assertTrue(UPLOADED.matcher(importPhotoBehindHeader(1, requests, new byte[1][])).matches());
        assertEquals(2, requests.get());
    }

    @Test
    public void addToCartFailureIsPostedToTheRemoteLog() throws Exception {
        // A user id unique to this run, so this test's entry can be told apart among the shared
        // service's logs.
        String user = "log_" + System.nanoTime();
        FujifilmSPASDKActivity activity = launchAskingHostForData(user, false);
        // Sets the minimum log level to Error; the entry found must carry that level.
        page(activity).init("{\"minLogLevel\":\"Error\"}");
        page(activity).imagesAddedToCart(uid(activity, 0), "home");
        await(activity, "fromAppAddToCartFailure()", 1);
        // Waits up to 10 s for the service to record the entry, checking every 50 ms.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            for (String log : PrintServiceStub.logs()) {
                if (log.contains("User ID: " + user)) {
                    assertTrue(log, log.contains("\"ErrorLevel\":\"Error\""));
                    return;
                }
            }
            assertTrue("no log entry in " + PrintServiceStub.logs(), System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }
    }
}
