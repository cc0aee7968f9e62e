/*
 * Exercises the bridge calls a page makes for payment, card scanning, location and the address
 * picker, each started through page(activity) and answered by hand the way the device would:
 * permission results are fed into onRequestPermissionsResult, started activities get results
 * through the shadow, locations are set on the shadow LocationManager, and contacts come from an
 * in-memory content provider. Each test opens the activity with open(), which finishes the page
 * load and clears recorded scripts, then waits for the reply script with awaitScript or for a
 * dialog with latestDialog, both polling for up to 10 s. The helpers paymentData and contactInfo
 * undo the quoting and encoding the page would undo, so assertions compare plain values.
 */
package com.elsadex.libs.spa;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import com.afollestad.materialdialogs.MaterialDialog;
import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.models.PayPalAccountNonce;
import com.elsadex.libs.spa.handlers.PayPalCheckoutHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import static com.elsadex.libs.spa.RecordingWebView.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Payments (PayPal through Braintree, the card reader), card scan, location and the address
 * picker, each started by the page through the bridge and answered as the device would.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentsAndDeviceTest {
    @Before
    public void forgetEarlierShops() {
        // Static state recorded by RecordingWebView in an earlier test would otherwise be seen by
        // this one.
        RecordingWebView.forgetEarlierShops();
    }


    /**
     * Request in the form the page sends; the reply echoes paymentMethod upper-cased as
     * PAYPALEXPRESS.
     */
    private static final String PAYPAL = "{\"paymentMethod\":\"paypalexpress\",\"amount\":\"12.50\","
            + "\"tkey\":\"sandbox_tmxhyf7d_dcpspy2brwdjr3qn\"}";
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private static final int DENIED = PackageManager.PERMISSION_DENIED;

    /**
     * Clearing the scripts after the load drops the init script, so awaitScript sees only replies
     * to what the test does next.
     */
    private static FujifilmSPASDKActivity open() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FujifilmSPASDKActivity activity = Robolectric.buildActivity(FujifilmSPASDKActivity.class,
                HostAppExample.hostCallsCheckout(host)).setup().get();
        HostAppExample.finishPageLoad(activity);
        RecordingWebView.of(activity).scripts.clear();
        return activity;
    }

    /** The first script calling fn that the page got, waiting up to 10 s. */
    private static String awaitScript(Activity activity, String fn) throws Exception {
        // Waits for one script matching the name followed by '('; the parenthesis keeps
        // fromAppGetGPSCoordinates from matching fromAppGetGPSCoordinatesFailed.
        return RecordingWebView.await(activity, fn + "(", 1).get(0);
    }

    /** The JSON text of fromAppGetPaymentData('…') as the page's JavaScript reads the literal. */
    private static JSONObject paymentData(Activity activity) throws Exception {
        String script = awaitScript(activity, "fromAppGetPaymentData");
        // The reply must be one single-quoted JavaScript string passed to the function.
        assertTrue(script, script.startsWith("fromAppGetPaymentData('") && script.endsWith("')"));
        String literal = script.substring("fromAppGetPaymentData('".length(), script.length() - 2);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < literal.length(); i++) {
            char c = literal.charAt(i);
            // Every quote inside must be escaped; a bare one would end the page's literal early.
            assertTrue(script, c != '\'');
            // A backslash is dropped and the next character kept, as JavaScript reads \' and \\;
            // e.g. O\'Brien becomes O'Brien.
            text.append(c == '\\' ? literal.charAt(++i) : c);
        }
        return new JSONObject(text.toString());
    }

    /** The dialog the activity showed last, once it shows (10 s at most). */
    private static MaterialDialog latestDialog(Activity activity) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        do {
            // Runs work posted to the main looper, such as showing a dialog, before each check.
            shadowOf(Looper.getMainLooper()).idle();
            MaterialDialog dialog = RecordingWebView.latestDialog(activity);
            if (dialog != null && dialog.isShowing()) {
                break;
            }
            // The pause lets work on other threads post to the main looper before the next check.
            Thread.sleep(20);
        } while (System.currentTimeMillis() < deadline);
        // After the deadline this may be a dialog that is not showing, or null; callers assert on
        // it.
        return RecordingWebView.latestDialog(activity);
    }

    private static String text(int resId) {
        return RuntimeEnvironment.getApplication().getString(resId);
    }

    private static ShadowActivity.PermissionsRequest lastRequest(Activity activity) {
        return shadowOf(activity).getLastRequestedPermission();
    }

    private static void grant(String permission) {
        // Only changes what a permission check reports; the tests still deliver the answer by
        // calling onRequestPermissionsResult themselves.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
    }

    @Test
    public void payPalWithoutNetworkSendsFailedStatus() throws Exception {
        FujifilmSPASDKActivity activity = open();
        // With no network the Braintree configuration fetch fails, and the handler sends a failed
        // status.
        page(activity).getPaymentData(PAYPAL);

        JSONObject response = paymentData(activity);
        assertEquals("PAYPALEXPRESS", response.getString("paymentMethod"));
        assertEquals(false, response.getJSONObject("status").getBoolean("isSuccess"));
    }

    @Test
    public void payPalNonceSendsBuyerAndBillingAddress() throws Exception {
        FujifilmSPASDKActivity activity = open();
        page(activity).getPaymentData(PAYPAL);
        BraintreeFragment fragment = (BraintreeFragment) activity.getFragmentManager().findFragmentByTag(BraintreeFragment.TAG);
        // The PayPal handler is taken as the fragment's first listener.
        PayPalCheckoutHandler handler = (PayPalCheckoutHandler) fragment.getListeners().get(0);
        // Braintree answers this payment with the buyer's nonce, not with its failed configuration fetch.
        fragment.removeListener(handler);
        // The last name holds an apostrophe and line2 a backslash, the two characters the reply
        // must escape to stay inside the page's quoted literal.
        handler.onPaymentMethodNonceCreated(PayPalAccountNonce.fromJson("{\"paypalAccounts\":[{\"nonce\":\"nonce-1\","
                + "\"type\":\"PayPalAccount\",\"description\":\"PayPal\",\"details\":{\"email\":\"ann@example.com\","
                + "\"payerInfo\":{\"firstName\":\"Ann\",\"lastName\":\"O'Brien\",\"phone\":\"555-0100\",\"billingAddress\":"
                + "{\"line1\":\"1 Main St\",\"line2\":\"Apt \\\\2\",\"city\":\"Springfield\",\"state\":\"IL\","
                + "\"postalCode\":\"62701\",\"countryCode\":\"US\"}}}}]}"));

        JSONObject response = paymentData(activity);
        assertEquals(true, response.getJSONObject("status").getBoolean("isSuccess"));
        assertEquals("nonce-1", response.getString("paymentNonce"));
        assertEquals("12.50", response.getString("amount"));
        assertEquals("Ann", response.getString("billingFirstName"));
        assertEquals("O'Brien", response.getString("billingLastName"));
        assertEquals("555-0100", response.getString("billingPhone"));
        assertEquals("ann@example.com", response.getString("email"));
        JSONObject address = response.getJSONObject("billingAddress");
        // Joined so one failure message shows every address field.
        assertEquals("1 Main St|Apt \\2|Springfield|IL|62701", address.getString("line1") + "|" + address.getString("line2")
                + "|" + address.getString("city") + "|" + address.getString("state") + "|" + address.getString("postalCode"));
    }

    @Test
    public void cardReaderCheckoutIsUnpaid() throws Exception {
        FujifilmSPASDKActivity activity = open();
        // The card reader method is answered without payment: method upper-cased, isSuccess false.
        page(activity).getPaymentData("{\"paymentMethod\":\"squarecreditcardecom\",\"amount\":\"28.12\"}");

        JSONObject response = paymentData(activity);
        assertEquals("SQUARECREDITCARDECOM", response.getString("paymentMethod"));
        assertEquals(false, response.getJSONObject("status").getBoolean("isSuccess"));
    }

    @Test
    public void cardScanAsksForCameraAndSendsTheScannedCard() throws Exception {
        FujifilmSPASDKActivity activity = open();
        page(activity).scanCreditCard();
        // The card scan asks for the camera with request code 300.
        assertEquals(300, lastRequest(activity).requestCode);
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(lastRequest(activity).requestedPermissions));
        grant(Manifest.permission.CAMERA);
        // Granting before delivering the result means a later permission check in the activity
        // would also pass.
        activity.onRequestPermissionsResult(300, new String[]{Manifest.permission.CAMERA}, new int[]{GRANTED});

        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CardIOActivity.class.getName(), scan.intent.getComponent().getClassName());
        Intent result = new Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT,
                new CreditCard("4111111111111111", 7, 2027, "012", null, null));
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, result);

        assertEquals("fromAppCreditCardDetails('4111111111111111', 7, 2027, '012')",
                awaitScript(activity, "fromAppCreditCardDetails"));
    }

    @Test
    public void refusedCameraShowsTheCameraMessage() throws Exception {
        FujifilmSPASDKActivity activity = open();
        page(activity).scanCreditCard();
        // A refusal under request code 300 shows the camera-denied message in a dialog.
        activity.onRequestPermissionsResult(300, new String[]{Manifest.permission.CAMERA}, new int[]{DENIED});

        MaterialDialog dialog = latestDialog(activity);
        assertTrue(dialog.isShowing());
        assertEquals(text(R.string.camera_permission_denied_msg), dialog.getContentView().getText().toString());
    }

    /**
     * Sets the device-wide location switch and the GPS provider together, so both read as on or
     * both as off.
     */
    private static ShadowLocationManager locationManager(boolean enabled) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLocationEnabled(enabled);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
        return shadowOf(manager);
    }

    /**
     * Backdating the time by ageMillis lets a test choose how old the fix looks to the activity.
     */
    private static Location fix(String provider, double lat, double lng, long ageMillis) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis() - ageMillis);
        return location;
    }

    @Test
    public void locationComesFromARecentFixOrANewOne() throws Exception {
        FujifilmSPASDKActivity activity = open();
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager manager = locationManager(true);
        // A passive fix 10 s old is used at once as the reply.
        manager.setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, fix(LocationManager.PASSIVE_PROVIDER, 48.5, 2.25, 10000));
        page(activity).getGPSCoordinates();
        assertEquals("fromAppGetGPSCoordinates(48.5, 2.25)", awaitScript(activity, "fromAppGetGPSCoordinates"));

        RecordingWebView.of(activity).scripts.clear();
        // A fix 3 minutes old is not used; the activity waits for a new one, so the cutoff age
        // lies between 10 s and 3 minutes.
        manager.setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, fix(LocationManager.PASSIVE_PROVIDER, 48.5, 2.25, 3 * 60000));
        page(activity).getGPSCoordinates();
        manager.simulateLocation(fix(LocationManager.GPS_PROVIDER, -33.75, 151.125, 0));
        assertEquals("fromAppGetGPSCoordinates(-33.75, 151.125)", awaitScript(activity, "fromAppGetGPSCoordinates"));
        // The update listener is removed once the new fix has been sent.
        assertTrue(manager.getLocationUpdateListeners().isEmpty());
    }

    /**
     * Waits for the failure script, then checks that a dialog shows the given message.
     */
    private static void assertLocationFailed(Activity activity, int message) throws Exception {
        assertEquals("fromAppGetGPSCoordinatesFailed()", awaitScript(activity, "fromAppGetGPSCoordinatesFailed"));
        // Clearing keeps the next awaitScript from finding this same failure.
        RecordingWebView.of(activity).scripts.clear();
        MaterialDialog dialog = latestDialog(activity);
        assertTrue(dialog.isShowing());
        assertEquals(text(message), dialog.getContentView().getText().toString());
        // Dismissed so the next latestDialog waits for a newly shown dialog rather than returning
        // this one.
        dialog.dismiss();
    }

    @Test
    public void locationOffDeniedOrWithoutFixFails() throws Exception {
        FujifilmSPASDKActivity activity = open();
        // With location off the disabled message comes although the permission is not yet granted,
        // so this check runs before the permission one.
        locationManager(false);
        page(activity).getGPSCoordinates();
        assertLocationFailed(activity, R.string.location_services_disabled_msg);

        locationManager(true);
        page(activity).getGPSCoordinates();
        // Location permission is asked with request code 200.
        assertEquals(200, lastRequest(activity).requestCode);
        String[] fine = {Manifest.permission.ACCESS_FINE_LOCATION};
        activity.onRequestPermissionsResult(200, fine, new int[]{DENIED});
        assertLocationFailed(activity, R.string.location_permission_denied_msg);

        // Granted later: the request runs again, and no fix comes within its time.
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        // No location is simulated, so the retried request ends with the fix error.
        activity.onRequestPermissionsResult(200, fine, new int[]{GRANTED});
        assertLocationFailed(activity, R.string.location_fix_error_msg);
    }

    /** The device's contacts: one data table with the provider's column names, queried with real SQL. */
    public static class Contacts extends ContentProvider {
        /**
         * An in-memory database, created anew for each provider instance.
         */
        private final SQLiteDatabase db = SQLiteDatabase.create(null);

        @Override
        public boolean onCreate() {
            // Columns named as in the contacts data table; profile marks rows of the device
            // owner's profile, and data1 to data9 hold name, address, phone or email parts by
            // mimetype.
            db.execSQL("CREATE TABLE data (contact_id TEXT, profile INTEGER, mimetype TEXT, is_primary INTEGER,"
                    + " data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data7 TEXT, data8 TEXT, data9 TEXT)");
            return true;
        }

        /**
         * A null contactId marks a profile row; columnsAndValues alternates column name and value,
         * so it needs an even length, e.g. "data1", "030 1234".
         */
        void add(String contactId, String mimetype, int primary, String... columnsAndValues) {
            ContentValues values = new ContentValues();
            values.put("contact_id", contactId);
            values.put("profile", contactId == null ? 1 : 0);
            values.put("mimetype", mimetype);
            values.put("is_primary", primary);
            for (int i = 0; i < columnsAndValues.length; i += 2) {
                values.put(columnsAndValues[i], columnsAndValues[i + 1]);
            }
            db.insert("data", null, values);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            List<String> args = new ArrayList<>();
            String where = "profile = ?";
            // Paths under /profile/ select profile rows, every other path non-profile rows.
            args.add(uri.getPath().startsWith("/profile/") ? "1" : "0");
            // The postal, phone and email paths add a mimetype filter; any other path leaves the
            // kind to the caller's selection.
            String kind = uri.getPath().equals("/data/postals") ? StructuredPostal.CONTENT_ITEM_TYPE
                    : uri.getPath().equals("/data/phones") ? Phone.CONTENT_ITEM_TYPE
                    : uri.getPath().equals("/data/emails") ? Email.CONTENT_ITEM_TYPE : null;
            if (kind != null) {
                where += " AND mimetype = ?";
                args.add(kind);
            }
            if (selection != null) {
                where += " AND (" + selection + ")";
                args.addAll(Arrays.asList(selectionArgs));
            }
            return db.query("data", projection, where, args.toArray(new String[0]), null, null, sortOrder);
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    /** JavaScript's decodeURIComponent, which keeps '+'. */
    private static String decodeURIComponent(String text) throws Exception {
        // URLDecoder turns '+' into a space; escaping it as %2B first keeps it, so "a+b" stays
        // "a+b".
        return URLDecoder.decode(text.replace("+", "%2B"), "UTF-8");
    }

    /** Each entry of fromAppGetContactInfo's JSON as the page reads it: URL-encoded text. */
    private static String contactInfo(String script, String type) throws Exception {
        assertTrue(script, script.endsWith("', '" + type + "')"));
        // The JSON sits between the opening quote and the last "', '", which precedes the type;
        // its values are URL-encoded, so it is parsed without unescaping.
        JSONObject info = new JSONObject(script.substring("fromAppGetContactInfo('".length(), script.lastIndexOf("', '")));
        StringBuilder text = new StringBuilder();
        // Keys in a fixed order give one comparable string; a missing key throws.
        for (String key : new String[]{"firstName", "lastName", "street", "city", "region", "postalCode", "phone", "email"}) {
            text.append(key).append('=').append(decodeURIComponent(info.getString(key))).append(';');
        }
        return text.toString();
    }

    private static void pick(Activity activity, int option) throws InterruptedException {
        MaterialDialog picker = latestDialog(activity);
        assertEquals(text(R.string.address_picker_title), picker.getTitleView().getText().toString());
        // Clicks the row at that adapter position; in these tests 1 opens the system contact
        // picker and 0 sends the profile.
        picker.getRecyclerView().findViewHolderForAdapterPosition(option).itemView.performClick();
    }

    @Test
    public void pickedContactReachesThePageOnceContactsAreAllowed() throws Exception {
        // Registered under the contacts authority, so the activity's contact queries read this
        // table.
        Contacts contacts = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // A second contact makes the test show that only the picked contact's rows are read.
        contacts.add("7", StructuredName.CONTENT_ITEM_TYPE, 0, "data2", "Zoe", "data3", "Other");
        contacts.add("42", StructuredName.CONTENT_ITEM_TYPE, 0, "data2", "Ann", "data3", "Lee");
        contacts.add("42", StructuredPostal.CONTENT_ITEM_TYPE, 0, "data4", "1 Main St", "data7", "Springfield",
                "data8", "IL", "data9", "62701");
        contacts.add("42", Phone.CONTENT_ITEM_TYPE, 0, "data1", "+1 555 0100");
        contacts.add("42", Email.CONTENT_ITEM_TYPE, 0, "data1", "ann+shop@example.com");
        // READ_CONTACTS is not granted yet, so the picker first asks for it with code 100.
        FujifilmSPASDKActivity activity = open();

        page(activity).openAddressPicker("shipping");
        assertEquals(100, lastRequest(activity).requestCode);
        assertEquals(Manifest.permission.READ_CONTACTS, lastRequest(activity).requestedPermissions[0]);
        grant(Manifest.permission.READ_CONTACTS);
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{GRANTED});
        pick(activity, 1);

        ShadowActivity.IntentForResult contactPicker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, contactPicker.intent.getAction());
        shadowOf(activity).receiveResult(contactPicker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "42")));
        // The '+' in the phone and email survives the URL encoding and decodeURIComponent.
        assertEquals("firstName=Ann;lastName=Lee;street=1 Main St;city=Springfield;region=IL;postalCode=62701;"
                + "phone=+1 555 0100;email=ann+shop@example.com;",
                contactInfo(awaitScript(activity, "fromAppGetContactInfo"), "shipping"));
    }

    @Test
    public void profileReachesThePage() throws Exception {
        Contacts contacts = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // A primary email of ordinary contact 42 that must not appear, since option 0 reads
        // profile rows only.
        contacts.add("42", Email.CONTENT_ITEM_TYPE, 1, "data1", "someone@example.com");
        contacts.add(null, Email.CONTENT_ITEM_TYPE, 1, "data1", "me@example.com");
        contacts.add(null, StructuredName.CONTENT_ITEM_TYPE, 1, "data2", "Max", "data3", "Mustermann");
        contacts.add(null, Phone.CONTENT_ITEM_TYPE, 1, "data1", "030 1234");
        contacts.add(null, StructuredPostal.CONTENT_ITEM_TYPE, 1, "data4", "Hauptstr. 5", "data7", "Berlin",
                "data8", "BE", "data9", "10115");
        // Granted before opening, so no permission request comes and the picker shows straight
        // away.
        grant(Manifest.permission.READ_CONTACTS);
        FujifilmSPASDKActivity activity = open();

        page(activity).openAddressPicker("billing");
        pick(activity, 0);

        assertEquals("firstName=Max;lastName=Mustermann;street=Hauptstr. 5;city=Berlin;region=BE;postalCode=10115;"
                + "phone=030 1234;email=me@example.com;",
                contactInfo(awaitScript(activity, "fromAppGetContactInfo"), "billing"));
    }
}
