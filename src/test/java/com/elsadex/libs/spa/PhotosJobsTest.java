/*
 * Drives the SDK activity the way a host app and its web page would. launch() builds a plain host
 * activity, calls checkout with JPEGs written to the host's files directory, and builds
 * FujifilmSPASDKActivity from the intent that checkout started. The page's calls are made directly
 * on the object registered under the JavaScript name Android. The tests then read what the
 * activity sent back from the scripts RecordingWebView records, polling with awaitScript because
 * some answers come from background work. They also talk to the activity over
 * LocalBroadcastManager as a host would, collecting its broadcasts in the broadcasts list. The
 * fields are set by launch, so each helper other than option needs a launch first.
 */
package com.elsadex.libs.spa;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.elsadex.libs.spa.models.ImageRequest;
import com.example.ffimagepicker.FFAlbumsViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.DragEventBuilder;

import java.io.File;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import printservice.PrintServiceStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 9: adding photos, image sets, the image tray, hi-res data, preserved cart, prerendered orders. */
@RunWith(RobolectricTestRunner.class)
public class PhotosJobsTest {
    /**
     * Runs before every test, ahead of any launch in it.
     */
    @Before
    public void forgetEarlierShops() {
        RecordingWebView.forgetEarlierShops();
    }

    /**
     * A remote photo. The activity reports this URL itself as the photo's hi-res data, with zero
     * sizes, rather than a data URI.
     */
    private static final String URL_IMAGE = "https://images.example.org/beach.jpg";

    /**
     * The activity that calls checkout; its files directory holds one.jpg and two.jpg.
     */
    private Activity host;
    /**
     * Kept so closeShop can destroy the activity it built; only the latest launch is held.
     */
    private ActivityController<FujifilmSPASDKActivity> controller;
    private FujifilmSPASDKActivity activity;
    /**
     * The interface the web page would call; tests call its methods directly, in place of script
     * calls from the page.
     */
    private FujifilmSPASDKActivity.WebAppInterface page;
    /**
     * Every intent caught by receivers added through listen, in arrival order; it is never cleared
     * within a test.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @After
    public void closeShop() {
        // LocalBroadcastManager outlives a test: a shop left open would answer the next test's broadcasts.
        if (controller != null) {
            controller.destroy();
        }
    }

    /** The host's checkout with two local photos (and the URL photo when asked), then the page load. */
    private void launch(boolean withUrlImage, Map<String, Serializable> options) throws Exception {
        // Robolectric's shadow of this activity records the activity that checkout starts, which
        // is read back a few lines below.
        host = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<FFImage> images = new ArrayList<>();
        // Image order sets the indices the tests use: one.jpg is image 0, two.jpg is image 1, and
        // the URL photo, when added, is image 2, as in getHiResImageData("2").
        images.add(new FFImage(HostAppExample.writeJpeg(host.getFilesDir(), "one.jpg", 0xffcc3300).getPath()));
        images.add(new FFImage(HostAppExample.writeJpeg(host.getFilesDir(), "two.jpg", 0xff0033cc).getPath()));
        if (withUrlImage) {
            images.add(new FFImage(new URL(URL_IMAGE)));
        }
        FujifilmSPA.getInstance().checkout(host, 1, "example-api-key", FujifilmSPA.SdkEnvironment.Stage,
                "host_user", true, images, "", FujifilmSPA.LaunchPage.Home, options);
        // Destroys the shop from an earlier launch in the same test, as in
        // hiResDataForLocalUrlAndHostPreviewImages, before its replacement registers for
        // broadcasts.
        closeShop();
        // Builds the activity from the exact intent checkout started, so it sees the same extras
        // and images that a real launch would give it.
        controller = Robolectric.buildActivity(FujifilmSPASDKActivity.class, shadowOf(host).getNextStartedActivity());
        activity = controller.setup().get();
        // finishPageLoad returns the web view, and the interface is fetched by the name the page
        // uses.
        page = (FujifilmSPASDKActivity.WebAppInterface) HostAppExample.finishPageLoad(activity).getJavascriptInterface("Android");
    }

    /**
     * A one-entry options map for checkout, keyed like the SDK's launch extras.
     */
    private static Map<String, Serializable> option(String key, Serializable value) {
        Map<String, Serializable> options = new HashMap<>();
        options.put(key, value);
        return options;
    }

    /** Records the local broadcasts with these actions, as a host app would receive them. */
    private void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Registered on the activity's LocalBroadcastManager and never unregistered here, so
        // repeated calls add receivers that all feed the same list.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private void hostSends(Intent intent) {
        // LocalBroadcastManager delivers through the main looper, so idle() is what actually runs
        // the activity's receiver before the caller asserts.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        idle();
    }

    private static void idle() {
        // Runs every task queued on Robolectric's main looper, which does not run by itself in
        // these tests.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String awaitScript(String prefix) throws InterruptedException {
        // An empty end matches any script, since every string ends with "".
        return awaitScript(prefix, "");
    }

    /** The first script sent to the page with this start and end, waiting up to 10 s for background work. */
    private String awaitScript(String prefix, String end) throws InterruptedException {
        // Polls about every 50 ms for up to 10 s. Each round runs the main looper and then scans
        // all recorded scripts from the oldest, so the earliest matching script wins.
        for (long deadline = System.currentTimeMillis() + 10000; System.currentTimeMillis() < deadline; Thread.sleep(50)) {
            idle();
            for (String script : RecordingWebView.of(activity).scripts) {
                if (script.startsWith(prefix) && script.endsWith(end)) {
                    return script;
                }
            }
        }
        // Lists every recorded script so a mismatch in prefix or end can be seen.
        throw new AssertionError("The page never got " + prefix + " in " + RecordingWebView.of(activity).scripts);
    }

    private String lastScript() {
        List<String> scripts = RecordingWebView.of(activity).scripts;
        // Throws if the page has received no script at all.
        return scripts.get(scripts.size() - 1);
    }

    private String picturePath(String name) throws Exception {
        // The public pictures directory; mkdirs is needed because it may not exist yet in the
        // test's storage.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        return HostAppExample.writeJpeg(pictures, name, 0xff00aa00).getPath();
    }

    @Test
    public void addMorePhotosWithThePickerAddsTheChosenFile() throws Exception {
        launch(false, null);
        // Clearing the scripts after init leaves only the scripts that result from adding the
        // photo.
        page.init();
        String three = picturePath("three.jpg");
        RecordingWebView.of(activity).scripts.clear();

        // The picker must add just the new file. The assertions below expect it as imageId 2,
        // after the two launched photos, and expect all three images in the GLOBAL set.
        page.addMorePhotos("", -1, "GLOBAL", "0,1");
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(FFAlbumsViewActivity.class.getName(), pick.getComponent().getClassName());
        FFAlbumsViewActivity picker = Robolectric.buildActivity(FFAlbumsViewActivity.class, pick).setup().get();
        // In the picker's content layout, child 1 is the list in which item 2 is checked, and
        // clicking child 0 confirms the choice.
        ViewGroup layout = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ((ListView) layout.getChildAt(1)).setItemChecked(2, true);
        layout.getChildAt(0).performClick();

        String added = awaitScript("fromAppGetUserImages(");
        // The new photo alone is sent, as image 2, and not the photos the activity already had.
        assertTrue(added, added.contains("three.jpg\"") && !added.contains("one.jpg") && added.contains("\"imageId\":2"));
        String all = awaitScript("fromAppUpdateUserImages(");
        // Counts occurrences of the set by splitting on it; the limit -1 keeps a trailing empty
        // piece. For example, three images in GLOBAL give four pieces, so 4 - 1 = 3.
        assertEquals(all, 3, all.split("\"userImageSets\":\\[\"GLOBAL\"\\]", -1).length - 1);
        assertTrue(awaitScript("fromAppImagesSelectedFromImagePicker('[").contains("\"" + three + "\""));
        // The thumbnail script ends with the new photo's index, 2.
        assertNotNull(awaitScript("fromAppGetThumbnail('data:image/jpeg;base64,/9j/", "',2)"));

        // The one-argument overload also opens the picker; backing out of it must tell the page
        // the picking was cancelled, as the final script.
        page.addMorePhotos("");
        Robolectric.buildActivity(FFAlbumsViewActivity.class, shadowOf(activity).getNextStartedActivity())
                .setup().get().onBackPressed();
        idle();
        assertEquals("fromAppImagePickerCanceled()", lastScript());
    }

    @Test
    public void broadcastPickerAsksTheHostAndTakesItsAnswer() throws Exception {
        // With USE_BROADCAST_PICKER the activity asks the host by broadcast and starts no picker
        // activity, which the assertion on the next started activity checks.
        launch(false, option("USE_BROADCAST_PICKER", true));
        listen("FUJIFILM_SPA_ACTION_ADD_MORE_PHOTOS");
        String three = picturePath("three.jpg");

        // The first argument lists image 1 as used, so the broadcast carries only two.jpg as a
        // used image, together with the limit of 5.
        page.addMorePhotos("1", 5, "GLOBAL", "");
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(1, broadcasts.size());
        ArrayList<?> used = (ArrayList<?>) broadcasts.get(0).getSerializableExtra("EXTRA_ADD_MORE_PHOTOS_USED_IMAGES");
        assertTrue(used.size() == 1 && used.get(0).toString().endsWith("two.jpg"));
        assertEquals(5, broadcasts.get(0).getIntExtra("EXTRA_IMAGE_PICKER_LIMIT", 0));

        ArrayList<FFImage> picked = new ArrayList<>();
        picked.add(new FFImage(three));
        RecordingWebView.of(activity).scripts.clear();
        // The host's answer is a list of FFImage under IMAGES_FROM_PICKER. It produces the same
        // three scripts as the built-in picker, with the selection report last.
        hostSends(new Intent("ACTION_DATA_RESPONSE").putExtra("IMAGES_FROM_PICKER", picked));
        assertTrue(awaitScript("fromAppGetUserImages('[{").contains("three.jpg\""));
        assertTrue(awaitScript("fromAppUpdateUserImages(").contains("three.jpg\""));
        assertEquals("fromAppImagesSelectedFromImagePicker('[\"" + three + "\"]')", lastScript());

        // A cancel answer needs no images and ends with the cancel call to the page.
        hostSends(new Intent("ACTION_DATA_RESPONSE").putExtra("EXTRA_CANCEL_IMAGE_PICKING", true));
        assertEquals("fromAppImagePickerCanceled()", lastScript());
    }

    @Test
    public void imageSetChangesShowInTheNextImageList() throws Exception {
        launch(false, option("USE_BROADCAST_PICKER", true));
        // Images 0 and 1 join PHOTOBOOK, image 1 then leaves GLOBAL, and image 0's sets are
        // replaced by CARD and GLOBAL. That leaves image 0 in CARD and GLOBAL, and image 1 in
        // PHOTOBOOK alone.
        page.addToImageSet("0,1", "PHOTOBOOK");
        page.removeUserImagesFromSet("1", "GLOBAL");
        page.replaceImageSet("0", "CARD,GLOBAL");

        // Adding a photo makes the activity send the full image list, which reveals the sets that
        // the calls above stored.
        page.addMorePhotos("", -1, "PHOTOBOOK", "");
        ArrayList<FFImage> picked = new ArrayList<>();
        picked.add(new FFImage(new File(host.getFilesDir(), "two.jpg").getPath()));
        hostSends(new Intent("ACTION_DATA_RESPONSE").putExtra("IMAGES_FROM_PICKER", picked));

        String all = awaitScript("fromAppUpdateUserImages(");
        // Slices the list by file name: from the first brace up to one.jpg holds image 0's fields,
        // and from one.jpg up to two.jpg holds image 1's. This relies on each entry's sets being
        // written before its path.
        String one = all.substring(all.indexOf("{"), all.indexOf("one.jpg"));
        String two = all.substring(all.indexOf("one.jpg"), all.indexOf("two.jpg"));
        // The order of the sets is not fixed, so both orders pass.
        assertTrue(one, one.contains("\"userImageSets\":[\"CARD\",\"GLOBAL\"]") || one.contains("\"userImageSets\":[\"GLOBAL\",\"CARD\"]"));
        assertTrue(two, two.contains("\"userImageSets\":[\"PHOTOBOOK\"]"));
    }

    @Test
    public void droppingATrayImageOnAnApertureAsksForItsHiResData() throws Exception {
        launch(false, null);
        // Showing the tray goes through the main looper, hence the idle before reading the view.
        page.shouldShowImageTray(true, 100, 400);
        idle();
        RecyclerView tray = activity.findViewById(R.id.imageTray);
        assertEquals(View.VISIBLE, tray.getVisibility());
        // Three items for two photos. Clicking item 0 asks the page for the cart images, and item
        // 2 is expected to hold image 1.
        assertEquals(3, tray.getAdapter().getItemCount());
        View second = null;
        // Waits up to 10 s until the item at position 2 has its image view tagged with image 1.
        for (long end = System.currentTimeMillis() + 10000; second == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
            idle();
            View item = tray.getChildAt(2);
            if (item != null && "1".equals(String.valueOf(item.findViewById(R.id.image_item).getTag()))) {
                second = item;
            }
        }
        assertNotNull("the tray never showed the second image", second);
        tray.getChildAt(0).performClick();
        assertEquals("fromAppRequestImagesInCart()", lastScript());

        // Aperture bounds are given in page units while drop points are in pixels, so points are
        // scaled by density. For example, (150, 50) times density falls inside "right", which
        // spans x 100 to 200.
        float density = activity.getResources().getDisplayMetrics().density;
        page.fromWebsiteSetBoundsOfApertures("{\"boundaries\":[{\"x\":0,\"y\":0,\"w\":100,\"h\":100,\"id\":\"left\"},"
                + "{\"x\":100,\"y\":0,\"w\":100,\"h\":100,\"id\":\"right\"}]}");
        drop(second, 150 * density, 50 * density);
        // A processing indicator is shown before the hi-res data is sent.
        assertTrue(RecordingWebView.of(activity).scripts.contains("fromAppShowHideImageProcessing(true, 1, 1)"));
        // The drop onto "right" sends image 1's hi-res data tagged with that aperture's id; the
        // value before the id is 1 here and 0 for the single aperture below.
        assertTrue(awaitScript("fromAppGetHiResImageData('1','','data:image/jpeg;base64,/9j/").endsWith(", 64, 48, false, 1, 'right')"));

        RecordingWebView.of(activity).scripts.clear();
        // A single aperture at 10,10 to 60,60 named "inset"; the drop at 20,20 lands inside it.
        page.fromWebsiteSetApertureBounds(10, 10, 50, 50, "inset");
        drop(second, 20 * density, 20 * density);
        assertTrue(awaitScript("fromAppGetHiResImageData('1','','data:").endsWith(", false, 0, 'inset')"));
    }

    private void drop(View item, float x, float y) {
        WebView webView = activity.findViewById(R.id.webView);
        // The start event carries the tray item as local state and a plain-text clip description;
        // the drop event then carries only the point.
        webView.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).setLocalState(item)
                .setClipDescription(new ClipDescription("", new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN})).build());
        webView.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setX(x).setY(y).build());
        idle();
    }

    @Test
    public void hiResDataForLocalUrlAndHostPreviewImages() throws Exception {
        launch(true, null);
        // For a local photo the data is a JPEG data URI followed by the numbers 64 and 48; for the
        // URL photo it is the URL itself, with 0, 0.
        page.getHiResImageData("0", false);
        assertTrue(awaitScript("fromAppGetHiResImageData('0','','data:image/jpeg;base64,/9j/").endsWith(", 64, 48, false, 0, '')"));
        page.getHiResImageData("2", false);
        assertEquals("fromAppGetHiResImageData('2','','" + URL_IMAGE + "', 0, 0, false, 0, '')", lastScript());

        // A second launch in the same test; launch destroys the first shop. With
        // EXTRA_SEND_BROADCAST_FOR_PREVIEW the activity asks the host for the image with
        // ACTION_GET_IMAGE.
        launch(false, option("EXTRA_SEND_BROADCAST_FOR_PREVIEW", true));
        listen("ACTION_GET_IMAGE");
        page.getHiResImageData("1", false, 0, "inset");
        idle();
        ImageRequest<?> request = (ImageRequest<?>) broadcasts.get(0).getSerializableExtra("EXTRA_IMAGE_REQUEST");
        assertEquals(3, request.getRequestType());
        Bitmap preview = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        // The host returns the same request object with a 32 by 24 bitmap. The result still ends
        // with 64, 48 and keeps the aperture id given in the call.
        hostSends(new Intent("ACTION_GET_IMAGE_RESPONSE").putExtra("EXTRA_IMAGE_REQUEST", request)
                .putExtra("EXTRA_GENERATED_IMAGE", preview));
        assertTrue(awaitScript("fromAppGetHiResImageData('1','','data:image/jpeg;base64,/9j/").endsWith(", 64, 48, false, 0, 'inset')"));
    }

    @Test
    public void preservedCartImagesAreRestored() throws Exception {
        // Starts the print service stub that receives the uploads checked below.
        PrintServiceStub.start();
        launch(false, null);
        listen("FUJIFILM_ACTION_GET_IMAGES_BY_UIDS");
        page.init();
        String kept = HostAppExample.writeJpeg(host.getCacheDir(), "kept.jpg", 0xff777777).getPath();
        String gone = new File(host.getCacheDir(), "gone.jpg").getPath();
        // Five cart entries: an existing local file, a URL, a missing local file, and two custom
        // identifiers that only the host can resolve.
        page.getHiResForUniqueIdentifiers("[" + cartImage(kept, false, "local") + "," + cartImage(URL_IMAGE, false, "url")
                + "," + cartImage(gone, false, "local") + "," + cartImage("cloud-7", true, "url") + ","
                + cartImage("cloud-8", true, "url") + "]");
        idle();

        // The missing file is reported by its path in double quotes. contains is used because the
        // other results come in no fixed order.
        assertTrue(RecordingWebView.of(activity).scripts.contains("fromAppImageNoLongerAvailableForUniqueIdentifier(\"" + gone + "\")"));
        assertTrue(awaitScript("fromAppGetUploadedImageForUniqueIdentifier('" + kept + "', 'https://stage.webservices.photoservices.example/").endsWith(", 64, 48)"));
        assertNotNull(awaitScript("fromAppGetUploadedImageForUniqueIdentifier('" + URL_IMAGE + "', '" + URL_IMAGE + "'"));
        assertNotNull(awaitScript("fromAppGetThumbnailWithUniqueId('data:image/jpeg;base64,/9j/"));
        assertNotNull(awaitScript("fromAppGetThumbnailWithUniqueId('" + URL_IMAGE + "','" + URL_IMAGE + "')"));
        // Both custom identifiers go to the host in a single broadcast, in the order given.
        assertEquals("[cloud-7, cloud-8]", String.valueOf(broadcasts.get(0).getSerializableExtra("EXTRA_UIDS")));

        // A hi-res request for a cloud image waits for the host's answer.
        page.getHiResImageData("cloud-7", true);
        idle();
        // Nothing has been sent for cloud-7 until the host answers.
        assertFalse(lastScript().contains("cloud-7"));
        FFImage cloud = new FFImage(HostAppExample.writeJpeg(host.getFilesDir(), "cloud.jpg", 0xff993399).getPath());
        cloud.setUniqueIdentifier("cloud-7");
        ArrayList<FFImage> answer = new ArrayList<>();
        answer.add(cloud);
        // The host answers with a file for cloud-7 under PRESERVED_CART_IMAGES. This produces its
        // hi-res data, its thumbnail and its upload.
        hostSends(new Intent("ACTION_DATA_RESPONSE").putExtra("PRESERVED_CART_IMAGES", answer));
        assertNotNull(awaitScript("fromAppGetHiResImageData('cloud-7','"));
        assertNotNull(awaitScript("fromAppGetThumbnailWithUniqueId('data:image/jpeg;base64,/9j/", "','cloud-7')"));
        // Images restored after the first upload batch are uploaded too.
        assertNotNull(awaitScript("fromAppGetUploadedImageForUniqueIdentifier('cloud-7', 'https://stage.webservices.photoservices.example/"));
        String later = HostAppExample.writeJpeg(host.getFilesDir(), "later.jpg", 0xff339999).getPath();
        // The page knows a file with a quote in its name by %QUOT% in place of the quote.
        String quoted = HostAppExample.writeJpeg(host.getFilesDir(), "Ann's.jpg", 0xff999933).getPath().replace("'", "%QUOT%");
        // A second batch of cart entries, after the first, must also be uploaded, including the
        // name with %QUOT% in it.
        page.getHiResForUniqueIdentifiers("[" + cartImage(later, false, "local") + "," + cartImage(quoted, false, "local") + "]");
        assertNotNull(awaitScript("fromAppGetUploadedImageForUniqueIdentifier('" + later + "', 'https://stage.webservices.photoservices.example/"));
        assertNotNull(awaitScript("fromAppGetUploadedImageForUniqueIdentifier('" + quoted + "', 'https://stage.webservices.photoservices.example/"));

        ArrayList<String> unavailable = new ArrayList<>();
        unavailable.add("cloud-8");
        // An IMAGE_UID list marks cloud-8 as gone. This time the identifier is quoted with single
        // quotes, unlike the path above.
        hostSends(new Intent("ACTION_DATA_RESPONSE").putExtra("IMAGE_UID", unavailable));
        assertEquals("fromAppImageNoLongerAvailableForUniqueIdentifier('cloud-8')", lastScript());
    }

    private static String cartImage(String uid, boolean custom, String type) {
        // %b writes true or false, so the flag is a JSON boolean and not a string.
        return String.format("{\"uniqueIdentifier\":\"%s\",\"isCustomIdentifier\":%b,\"imageType\":\"%s\"}", uid, custom, type);
    }

    @Test
    public void prerenderedOrderReachesThePage() throws Exception {
        // An order with one line of product 4x6, holding one page with one image asset.
        Page pageOfOrder = new Page();
        pageOfOrder.setAssets(new Asset[]{new Asset("Image", "https://images.example.org/hi.jpg")});
        Line line = new Line();
        line.setProductCode("4x6");
        line.setPages(new Page[]{pageOfOrder});
        PreRenderedOrder order = new PreRenderedOrder();
        order.setLines(new Line[]{line});

        // The order is passed as a checkout option. It must reach the page inside the fromAppInit2
        // JSON under FujifilmOrder, with capitalised keys and the asset's URL as HiResImage.
        launch(false, option(FujifilmSPA.EXTRA_PRERENDERED_ORDER, order));
        assertTrue(awaitScript("fromAppInit2(").contains("\"FujifilmOrder\":{\"Lines\":[{\"ProductCode\":\"4x6\",\"Pages\":"
                + "[{\"Assets\":[{\"Type\":\"Image\",\"HiResImage\":\"https://images.example.org/hi.jpg\"}]}]}]}"));
    }
}
