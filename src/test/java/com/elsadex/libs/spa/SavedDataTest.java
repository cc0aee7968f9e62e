/*
 * Exercises, under Robolectric, how the shop activity keeps what the page saves through its
 * "Android" bridge, and how it hands those values back to the page as JavaScript string literals.
 * Each test launches the shop the way a host app does: checkout is called from a plain host
 * activity, and the started intent is built into a running activity. The test then calls the
 * bridge directly and inspects the scripts the recording WebView shadow captured. jsString turns a
 * captured literal back into the text the page would see, so the tests can check that values are
 * escaped exactly once.
 */
package com.elsadex.libs.spa;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static com.elsadex.libs.spa.RecordingWebView.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 8: what the page keeps on the device through the bridge, and the escaping of what it gets back. */
@RunWith(RobolectricTestRunner.class)
public class SavedDataTest {
    /**
     * Preference keys for the two addresses; clearUserData drops both while preferred-store
     * entries survive, and a launch with retainUserInfo off neither offers nor stores shipping.
     */
    private static final String SHIPPING = "FujifilmSPAShippingInfo";
    private static final String BILLING = "FujifilmSPABillingInfo";
    /**
     * Rebuilt before every test; checkout records the shop's start on this activity, and launch
     * reads it back from its shadow.
     */
    private Activity host;

    @Before
    public void setUp() {
        // Must run before any shop is built so each test gets a new LocalBroadcastManager instance
        // and shops left over from earlier tests hear none of its broadcasts.
        RecordingWebView.forgetEarlierShops();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Each call consumes the next intent started from host, so calling it twice gives two separate
     * shops that share the default preferences, which is how persistence across launches is
     * tested.
     */
    private ActivityController<FujifilmSPASDKActivity> launch(boolean retainUserInfo) throws Exception {
        ArrayList<FFImage> images = new ArrayList<>();
        images.add(new FFImage(HostAppExample.writeJpeg(host.getFilesDir(), "one.jpg", 0xffcc3300).getPath()));
        FujifilmSPA.getInstance().checkout(host, 1, "key", FujifilmSPA.SdkEnvironment.Stage, "host_user",
                retainUserInfo, images, "", FujifilmSPA.LaunchPage.Home, null);
        return Robolectric.buildActivity(FujifilmSPASDKActivity.class, shadowOf(host).getNextStartedActivity()).setup();
    }

    static List<String> scripts(Activity activity) {
        // Idle first, because bridge calls post their work to the main thread; without this the
        // reply script would not yet be in the list.
        shadowOf(Looper.getMainLooper()).idle();
        return RecordingWebView.of(activity).scripts;
    }

    /** The value of a JavaScript string literal ('…' or "…") as the page's engine would read it. */
    static String jsString(String literal) {
        // The first and last characters must be the same quote, so both 'x' and "x" literals are
        // accepted and the quote kind is taken from the opening one.
        assertTrue(literal, literal.length() >= 2 && literal.charAt(0) == literal.charAt(literal.length() - 1));
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < literal.length() - 1; i++) {
            char c = literal.charAt(i);
            // An unescaped quote of the opening kind would end the literal early in the page's
            // engine.
            assertFalse("unescaped quote in " + literal, c == literal.charAt(0));
            if (c == '\\') {
                c = literal.charAt(++i);
                if (c == 'u') {
                    c = (char) Integer.parseInt(literal.substring(i + 1, i + 5), 16);
                    i += 4;
                } else if (c == 'n') {
                    c = '\n';
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /** The launch data the page got in fromAppInit2('…') once loaded. */
    static JsonObject init2Data(FujifilmSPASDKActivity activity) {
        HostAppExample.finishPageLoad(activity);
        for (String js : scripts(activity)) {
            // The 13 characters of "fromAppInit2(" and the closing parenthesis are cut off,
            // leaving the string literal whose decoded text is the JSON launch data.
            if (js.startsWith("fromAppInit2(") && js.endsWith(")")) {
                return new JsonParser().parse(jsString(js.substring(13, js.length() - 1))).getAsJsonObject();
            }
        }
        throw new AssertionError("no fromAppInit2 in " + scripts(activity));
    }

    @Test
    public void savedValueComesBackToThePageEscapedOnce() throws Exception {
        FujifilmSPASDKActivity activity = launch(true).get();
        // The JSON holds one real backslash in C:\x, so a second escaping layer would show up as
        // extra backslashes.
        String value = "{\"city\":\"Ames\",\"dir\":\"C:\\\\x\"}";
        page(activity).saveData("note", value);
        page(activity).getData("note");

        List<String> scripts = scripts(activity);
        String js = scripts.get(scripts.size() - 1);
        // Key and value arrive as double-quoted literals: each quote in the value gains one
        // backslash and the single JSON backslash pair becomes four.
        assertEquals("fromAppGetData(\"note\",\"{\\\"city\\\":\\\"Ames\\\",\\\"dir\\\":\\\"C:\\\\\\\\x\\\"}\")", js);
        // The first comma is the one after "note", since the key has none; decoding the rest gives
        // back the saved text unchanged.
        assertEquals(value, jsString(js.substring(js.indexOf(',') + 1, js.length() - 1)));
        // stored encrypted, not as plain text
        String stored = PreferenceManager.getDefaultSharedPreferences(activity).getString("note", "");
        // The value sits under its own key in the default preferences, but the readable city name
        // must not appear there.
        assertFalse(stored, stored.contains("Ames"));
    }

    @Test
    public void shippingInfoIsNotKeptWhenRetainIsOff() throws Exception {
        page(launch(true).get()).saveData(SHIPPING, "{\"street\":\"1 Main\"}");

        // The second launch has retain off, so the address saved by the first shop must be missing
        // from the launch data.
        FujifilmSPASDKActivity activity = launch(false).get();
        assertFalse(init2Data(activity).getAsJsonObject("extraData").has(SHIPPING));
        page(activity).saveData(SHIPPING, "{\"street\":\"2 Elm\"}");
        // Count the scripts before the read so the check below proves getData sent no reply at
        // all.
        int sent = scripts(activity).size();
        page(activity).getData(SHIPPING);
        assertEquals(sent, scripts(activity).size());
        // Neither save leaves anything under the shipping key once retain is off.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).contains(SHIPPING));
    }

    @Test
    public void savedStoresAndAddressesReachTheNextLaunchUntilCleared() throws Exception {
        ActivityController<FujifilmSPASDKActivity> first = launch(true);
        FujifilmSPASDKActivity.WebAppInterface bridge = page(first.get());
        // The key is a prefix plus the preferred-store name; the next launch nests the value under
        // that name and then under the prefix "abc".
        bridge.saveData("abcFujifilmSPAPreferredStore", "{\"name\":\"O'Brien's\"}");
        // The note decodes to gate \ "B", which checks that quotes and backslashes survive storage
        // and the launch literal.
        bridge.saveData(SHIPPING, "{\"street\":\"1 Main\",\"note\":\"gate \\\\ \\\"B\\\"\"}");
        bridge.saveData(BILLING, "{\"zip\":\"50010\"}");
        // The first shop is destroyed before the second launch, so the data must come from
        // storage.
        first.pause().stop().destroy();

        FujifilmSPASDKActivity second = launch(true).get();
        JsonObject extra = init2Data(second).getAsJsonObject("extraData");
        assertEquals("O'Brien's", extra.getAsJsonObject("FujifilmSPAPreferredStore").getAsJsonObject("abc")
                .get("name").getAsString());
        assertEquals("gate \\ \"B\"", extra.getAsJsonObject(SHIPPING).get("note").getAsString());
        assertEquals("50010", extra.getAsJsonObject(BILLING).get("zip").getAsString());

        page(second).clearUserData();
        // A third shop, started after the clear, shows which entries were removed.
        extra = init2Data(launch(true).get()).getAsJsonObject("extraData");
        assertFalse(extra.has(SHIPPING));
        assertFalse(extra.has(BILLING));
        assertTrue(extra.getAsJsonObject("FujifilmSPAPreferredStore").has("abc"));
    }

    @Test
    public void hostRemovedImageReachesThePageEscapedOnce() throws Exception {
        ActivityController<FujifilmSPASDKActivity> controller = launch(true);
        ArrayList<String> uids = new ArrayList<>();
        // A backslash and a single quote are the two characters a single-quoted literal must
        // escape.
        uids.add("C:\\a'b");
        controller.newIntent(new Intent(RuntimeEnvironment.getApplication(), FujifilmSPASDKActivity.class)
                .putExtra(FujifilmSPA.EXTRA_IMAGE_UID, uids));

        List<String> scripts = scripts(controller.get());
        String js = scripts.get(scripts.size() - 1);
        // Inside single quotes the backslash is doubled and the quote gets one backslash, so
        // C:\a'b becomes C:\\a\'b in the page text.
        assertEquals("fromAppImageNoLongerAvailableForUniqueIdentifier('C:\\\\a\\'b')", js);
        assertEquals("C:\\a'b", jsString(js.substring(js.indexOf('(') + 1, js.length() - 1)));
    }
}
