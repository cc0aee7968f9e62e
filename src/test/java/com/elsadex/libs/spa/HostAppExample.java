package com.elsadex.libs.spa;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: what a host app does to open the shop. A host Activity writes two small JPEG
 * files and calls checkout for the Stage environment; the started intent runs as
 * FujifilmSPASDKActivity, the page load is completed as the WebView would complete it, and
 * the URL loaded and every JavaScript call the activity sent to the page are printed.
 * Run with: mvn -B test -Dtest=HostAppExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {

    /** Writes a small JPEG file of one colour. */
    static File writeJpeg(File dir, String name, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** The host's part: two photos, then checkout on Stage; returns the intent it started. */
    static Intent hostCallsCheckout(Activity host) throws Exception {
        ArrayList<FFImage> images = new ArrayList<>();
        images.add(new FFImage(writeJpeg(host.getFilesDir(), "one.jpg", 0xffcc3300).getPath()));
        images.add(new FFImage(writeJpeg(host.getFilesDir(), "two.jpg", 0xff0033cc).getPath()));
        FujifilmSPA.getInstance().checkout(host, 1, "example-api-key", FujifilmSPA.SdkEnvironment.Stage,
                "host_user", true, images, "", FujifilmSPA.LaunchPage.Home, null);
        return shadowOf(host).getNextStartedActivity();
    }

    /** Completes the page load as the WebView would and runs what it posted. */
    static ShadowWebView finishPageLoad(FujifilmSPASDKActivity activity) {
        WebView webView = activity.findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(webView);
        shadow.getWebViewClient().onPageFinished(webView, shadow.getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
        return shadow;
    }

    @Test
    public void run() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Intent started = hostCallsCheckout(host);
        FujifilmSPASDKActivity activity = Robolectric.buildActivity(FujifilmSPASDKActivity.class, started)
                .setup().get();
        ShadowWebView webView = finishPageLoad(activity);
        System.out.println("Loaded: " + webView.getLastLoadedUrl());
        for (String js : RecordingWebView.of(activity).scripts) {
            System.out.println("To page: " + js);
        }
    }
}
