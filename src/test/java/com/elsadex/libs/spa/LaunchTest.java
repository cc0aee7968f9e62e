/*
 * Runs the launch path under Robolectric: a bare host activity calls checkout through
 * HostAppExample, the returned intent builds the SDK activity, and the tests check its toolbar and
 * image tray, the URL its WebView loaded, the debugging flag and the first script sent once the
 * page has loaded. RecordingWebView keeps static state, so the @Before resets it before each test.
 */
package com.elsadex.libs.spa;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The start as a host app runs it: checkout opens the shop screen, which loads the Stage page. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Before
    public void forgetEarlierShops() {
        RecordingWebView.forgetEarlierShops();
        // Launch sets this static flag to true in the default environment, so resetting it keeps
        // the production test's assertFalse from reading a value left by the other test.
        RecordingWebView.debuggingEnabled = false;
    }


    @Test
    public void checkoutOpensTheShopAndInitialisesThePage() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The intent is returned, not launched, so the test builds the activity from it itself.
        Intent started = HostAppExample.hostCallsCheckout(host);
        assertEquals(FujifilmSPASDKActivity.class.getName(), started.getComponent().getClassName());

        FujifilmSPASDKActivity activity = Robolectric.buildActivity(FujifilmSPASDKActivity.class, started)
                .setup().get();
        assertNotNull(activity.<Toolbar>findViewById(R.id.fujifilm_sdk_toolbar));
        assertNotNull(activity.<RecyclerView>findViewById(R.id.imageTray));
        WebView webView = activity.findViewById(R.id.webView);
        // Without an environment extra the stage URL is loaded.
        assertEquals("https://stage.webservices.photoservices.example/spa/SDK",
                org.robolectric.Shadows.shadowOf(webView).getLastLoadedUrl());
        assertTrue(RecordingWebView.debuggingEnabled);

        HostAppExample.finishPageLoad(activity);
        List<String> scripts = RecordingWebView.of(activity).scripts;
        // The prefix pins the field order in the init JSON: apiKey first, then imageCount.
        assertTrue(scripts.get(0), scripts.get(0).startsWith("fromAppInit2('{\"apiKey\":\"example-api-key\",\"imageCount\":2,"));
    }

    @Test
    public void productionPageCannotBeInspectedNorRunPlainHttpScripts() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Intent started = HostAppExample.hostCallsCheckout(host).putExtra(FujifilmSPA.EXTRA_ENVIRONMENT, FujifilmSPA.SdkEnvironment.Production);
        WebView webView = Robolectric.buildActivity(FujifilmSPASDKActivity.class, started).setup().get().findViewById(R.id.webView);
        assertEquals("https://webservices.photoservices.example/spa/sdk/v4",
                org.robolectric.Shadows.shadowOf(webView).getLastLoadedUrl());
        assertFalse(RecordingWebView.debuggingEnabled);
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, webView.getSettings().getMixedContentMode());
    }
}
