package com.elsadex.libs.spa;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.afollestad.materialdialogs.MaterialDialog;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Keeps every script the activity sends to the page, in order (robolectric.properties installs it). */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    public final List<String> scripts = new ArrayList<>();
    /** The last value given to WebView.setWebContentsDebuggingEnabled. */
    static boolean debuggingEnabled;

    @Implementation
    public static void setWebContentsDebuggingEnabled(boolean enabled) {
        debuggingEnabled = enabled;
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }

    /**
     * LocalBroadcastManager outlives a test: a test calls this first so that the shops of
     * earlier tests don't receive its broadcasts.
     */
    static void forgetEarlierShops() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The dialog this activity showed last (the timers of earlier tests' shops may show theirs). */
    static MaterialDialog latestDialog(Activity activity) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Context context = shown.get(i).getContext();
            while (context != activity && context instanceof ContextWrapper) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (context == activity) {
                return (MaterialDialog) shown.get(i);
            }
        }
        return null;
    }

    static RecordingWebView of(Activity activity) {
        return Shadow.extract(activity.findViewById(R.id.webView));
    }

    /** The bridge the activity gave the page as "Android". */
    static FujifilmSPASDKActivity.WebAppInterface page(Activity activity) {
        return (FujifilmSPASDKActivity.WebAppInterface) of(activity).getJavascriptInterface("Android");
    }

    /** Runs the main looper until the page has got count scripts starting with prefix (10 s at most). */
    static List<String> await(Activity activity, String prefix, int count) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            List<String> found = new ArrayList<>();
            for (String script : of(activity).scripts) {
                if (script.startsWith(prefix)) {
                    found.add(script);
                }
            }
            if (found.size() >= count) {
                return found;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("no " + count + " x " + prefix + " in " + of(activity).scripts);
            }
            Thread.sleep(20);
        }
    }
}
