package com.elsadex.libs.spa;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.webkit.JavascriptInterface;
import com.elsadex.libs.spa.listeners.AddMorePhotosListener;
import com.elsadex.libs.spa.listeners.BraintreeCheckoutListener;
import com.elsadex.libs.spa.listeners.ImageTrayDragListener;
import com.elsadex.libs.spa.listeners.SPAThumbnailTaskListener;
import com.elsadex.libs.spa.listeners.SPAUploadTaskListener;
import com.elsadex.libs.spa.models.PaymentType;

import org.json.JSONArray;
import org.json.JSONObject;

public class FujifilmSPASDKActivity extends AppCompatActivity implements SPAUploadTaskListener,
        SPAThumbnailTaskListener, ImageTrayDragListener, AddMorePhotosListener, BraintreeCheckoutListener,
        ToolbarManager.ToolbarManagerEventHandler {

    /**
     * Used as the context for every local broadcast sent from the page's analytics calls.
     */
    private Context mContext;

    // Analytics
    private int mItemsPurchased = 0;
    private String mExitPoint = "";
    private String mPromoCodeUsed = "";
    private String mExitMethod = "";
    private String mDeliveryType = "";
    private String mPickupLocation = "";
    private int mAddressValidationErrors = 0;

    private PaymentType paymentType;

    public class WebAppInterface {
        /* Receives analytics events from the web page and re-sends them as local broadcasts */
        @JavascriptInterface
        public void sendAnalytics(String event, String attributes) {
            // One bad attribute ends the whole call. A malformed array, a missing "attribute" or
            // "value" key, or an unparsable number jumps to the catch, and the event sends no
            // broadcast. For "exit", fields already assigned before the failure keep their new
            // values.
            try {
                // The array is parsed before the event switch. Events that read no attributes,
                // such as "productEdited", still need a valid JSON array here, or they send
                // nothing.
                JSONArray jAttributesArray = new JSONArray(attributes);
                // Event names match case-sensitively, while attribute names are compared ignoring
                // case. An unknown event falls to default and is dropped silently. A null event
                // throws and is caught below.
                switch (event) {
                    // "exit" sends no broadcast. It only records values into the activity's
                    // analytics fields. Attribute names are lower-cased before matching, so
                    // "ExitPoint" and "exitpoint" both match.
                    case "exit":
                        String attrib;
                        JSONObject obj;
                        // When an attribute appears more than once, the last occurrence wins. This
                        // holds for every event below.
                        for (int i = 0; i < jAttributesArray.length(); i++) {
                            obj = jAttributesArray.getJSONObject(i);
                            attrib = obj.getString("attribute").toLowerCase();
                            switch (attrib) {
                                case "itemspurchased":
                                    // The value is read as a string and then parsed. A non-integer
                                    // such as "2.5" throws and stops processing of the remaining
                                    // attributes.
                                    mItemsPurchased = Integer.parseInt(obj.getString("value"));
                                    break;
                                case "exitpoint":
                                    mExitPoint = obj.getString("value");
                                    break;
                                case "promocode":
                                    mPromoCodeUsed = obj.getString("value");
                                    break;
                                case "exitmethod":
                                    mExitMethod = obj.getString("value");
                                    break;
                                case "deliverytype":
                                    mDeliveryType = obj.getString("value");
                                    break;
                                case "pickuplocation":
                                    mPickupLocation = obj.getString("value");
                                    break;
                                case "addressvalidationerrors":
                                    mAddressValidationErrors = Integer.parseInt(obj.getString("value"));
                                    break;
                            }
                        }

                        break;
                    case "photoEdited":
                        // Defaults to false when the page omits "hasBeenEdited". The broadcast is
                        // sent either way.
                        boolean hasBeenEdited = false;
                        for (int i = 0; i < jAttributesArray.length(); i++) {
                            obj = jAttributesArray.getJSONObject(i);
                            if(obj.getString("attribute").equalsIgnoreCase("hasBeenEdited")) {
                                hasBeenEdited = obj.getBoolean("value");
                            }
                        }

                        // Every event uses this one action, so a receiver registers for it once
                        // and branches on FUJI_ANALYTICS_EVENT.
                        Intent phEditIntent = new Intent("com.elsadex.libs.spa.Analytics.Event");
                        phEditIntent.putExtra("FUJI_ANALYTICS_EVENT", "ACTION_PRINT_EDITED");
                        phEditIntent.putExtra("EXTRA_HAS_BEEN_EDITED", hasBeenEdited);

                        Log.d("fujifilm.spa.sdk", "Print Edited Broadcast Sent");
                        // LocalBroadcastManager delivers only to receivers registered inside this
                        // app.
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(phEditIntent);
                        break;
                    case "continueShopping":
                        String screen = "";
                        for (int i = 0; i < jAttributesArray.length(); i++) {
                            obj = jAttributesArray.getJSONObject(i);
                            if(obj.getString("attribute").equalsIgnoreCase("screen"))
                                screen = obj.getString("value");
                        }

                        // An empty or missing "screen" suppresses the broadcast.
                        if(!screen.isEmpty()) {
                            Intent contShopIntent = new Intent("com.elsadex.libs.spa.Analytics.Event");
                            contShopIntent.putExtra("FUJI_ANALYTICS_EVENT", "ACTION_CONTINUE_SHOPPING");
                            contShopIntent.putExtra("EXTRA_CONTINUE_SHOPPING_SCREEN", screen);

                            Log.d("fujifilm.spa.sdk", "Continue Shopping Broadcast Sent");
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(contShopIntent);
                        }
                        break;
                    case "addToCart":
                        String status = "", itemAdded = "", deliveryType = "", pickupLocation = "", productId = "", imageSource = "";
                        // A duration of -1 means "not reported" and blocks the broadcast below. A
                        // reported duration of 0 passes.
                        long duration = -1;
                        for (int i = 0; i < jAttributesArray.length(); i++) {
                            obj = jAttributesArray.getJSONObject(i);
                            if(obj.getString("attribute").equalsIgnoreCase("status")) {
                                status = obj.getString("value");
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("duration")) {
                                duration = Long.parseLong(obj.getString("value"));
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("itemAdded")) {
                                itemAdded = obj.getString("value");
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("addedDelivery")) {
                                deliveryType = obj.getString("value");
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("addedPickup")) {
                                pickupLocation = obj.getString("value");
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("addedProductCode")) {
                                productId = obj.getString("value");
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("imageSource")) {
                                imageSource = obj.getString("value");
                            }
                        }

                        // Product ID and image source are optional and go out as "" when absent.
                        // The other five attributes must all be present and non-empty.
                        if(duration > -1 && !itemAdded.isEmpty() && !deliveryType.isEmpty() && !pickupLocation.isEmpty() && !status.isEmpty()) {
                            Intent addToCartIntent = new Intent("com.elsadex.libs.spa.Analytics.Event");
                            addToCartIntent.putExtra("FUJI_ANALYTICS_EVENT", "ACTION_ITEM_ADDED_TO_CART");
                            addToCartIntent.putExtra("EXTRA_ITEMS_ADDED_TO_CART_SUCCESS", status);
                            addToCartIntent.putExtra("EXTRA_ITEMS_ADDED_TO_CART_DURATION", duration);
                            // EXTRA_PRODUCT_CODE carries "itemAdded" and EXTRA_PRODUCT_ID carries
                            // "addedProductCode". Keep this mapping in step with the page and the
                            // receivers.
                            addToCartIntent.putExtra("EXTRA_PRODUCT_CODE", itemAdded);
                            addToCartIntent.putExtra("EXTRA_DELIVERY_TYPE", deliveryType);
                            addToCartIntent.putExtra("EXTRA_PICKUP_LOCATION", pickupLocation);
                            addToCartIntent.putExtra("EXTRA_PRODUCT_ID", productId);
                            addToCartIntent.putExtra("EXTRA_SOURCE", imageSource);

                            Log.d("fujifilm.spa.sdk", "Add to Cart Broadcast Sent");
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(addToCartIntent);
                        }
                        break;
                    case "itemComposed":
                        String composedProductCode = "", composedSource = "", composedDelivery = "", composedPickup = "";
                        for (int i = 0; i < jAttributesArray.length(); i++) {
                            obj = jAttributesArray.getJSONObject(i);
                            if(obj.getString("attribute").equalsIgnoreCase("productComposed")) {
                                composedProductCode = obj.getString("value");
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("composedSource")) {
                                composedSource = obj.getString("value");
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("composedDelivery")) {
                                composedDelivery = obj.getString("value");
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("composedPickup")) {
                                composedPickup = obj.getString("value");
                            }
                        }
                        // All four composed attributes are required. If any is missing or empty,
                        // nothing is sent.
                        if(!composedProductCode.isEmpty() && !composedSource.isEmpty() && !composedDelivery.isEmpty() && !composedPickup.isEmpty()) {
                            Intent itemCompIntent = new Intent("com.elsadex.libs.spa.Analytics.Event");
                            itemCompIntent.putExtra("FUJI_ANALYTICS_EVENT", "ACTION_ITEM_COMPOSED");
                            itemCompIntent.putExtra("EXTRA_PRODUCT_CODE", composedProductCode);
                            itemCompIntent.putExtra("EXTRA_SOURCE", composedSource);
                            itemCompIntent.putExtra("EXTRA_DELIVERY_TYPE", composedDelivery);
                            itemCompIntent.putExtra("EXTRA_PICKUP_LOCATION", composedPickup);

                            Log.d("fujifilm.spa.sdk", "Item Composed Broadcast Sent");
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(itemCompIntent);
                        }
                        break;
                    case "detailsViewed":
                        String productCode = "", source = "", deliveryMethod = "", pickupType = "";
                        for (int i = 0; i < jAttributesArray.length(); i++) {
                            obj = jAttributesArray.getJSONObject(i);
                            if(obj.getString("attribute").equalsIgnoreCase("itemDetailsViewed")) {
                                productCode = obj.getString("value");
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("detailedSource")) {
                                source = obj.getString("value");
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("detailedDelivery")) {
                                deliveryMethod = obj.getString("value");
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("detailedPickup")) {
                                pickupType = obj.getString("value");
                            }
                        }
                        // All four detail attributes are required. If any is missing or empty,
                        // nothing is sent.
                        if(!productCode.isEmpty() && !source.isEmpty() && !deliveryMethod.isEmpty() && !pickupType.isEmpty()) {
                            Intent deViewIntent = new Intent("com.elsadex.libs.spa.Analytics.Event");
                            deViewIntent.putExtra("FUJI_ANALYTICS_EVENT", "ACTION_ITEM_DETAILS_VIEWED");
                            deViewIntent.putExtra("EXTRA_PRODUCT_CODE", productCode);
                            deViewIntent.putExtra("EXTRA_SOURCE", source);
                            deViewIntent.putExtra("EXTRA_DELIVERY_TYPE", deliveryMethod);
                            deViewIntent.putExtra("EXTRA_PICKUP_LOCATION", pickupType);

                            Log.d("fujifilm.spa.sdk", "Details Viewed Broadcast Sent");
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(deViewIntent);
                        }
                        break;
                    case "itemPurchased":
                        String purchasedProductCode = "", purchasedProductId = "", purchasedDelivery = "", purchasedPickup = "";
                        double purchasedUnitPrice = 0;
                        int purchasedQuantity = 0;
                        for (int i = 0; i < jAttributesArray.length(); i++) {
                            obj = jAttributesArray.getJSONObject(i);
                            if(obj.getString("attribute").equalsIgnoreCase("productPurchased")) {
                                purchasedProductCode = obj.getString("value");
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("quantityPurchased")) {
                                // Parsed from the string form, so "3" works but "3.0" throws and
                                // cancels the event.
                                purchasedQuantity = Integer.parseInt(obj.getString("value"));
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("purchasedDelivery")) {
                                purchasedDelivery = obj.getString("value");
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("purchasePickup")) {
                                purchasedPickup = obj.getString("value");
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("productCodePurchased")) {
                                purchasedProductId = obj.getString("value");
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("purchasedUnitPrice")) {
                                // Read with getDouble, unlike quantity, which goes through a
                                // string.
                                purchasedUnitPrice = obj.getDouble("value");
                            }
                        }

                        // Quantity must be above zero. A missing or "0" quantity drops the event.
                        // Product ID and unit price are optional and default to "" and 0.
                        if(!purchasedProductCode.isEmpty() && purchasedQuantity > 0 && !purchasedDelivery.isEmpty() && !purchasedPickup.isEmpty()) {
                            Intent itemPurIntent = new Intent("com.elsadex.libs.spa.Analytics.Event");
                            itemPurIntent.putExtra("FUJI_ANALYTICS_EVENT", "ACTION_ITEM_PURCHASED");
                            itemPurIntent.putExtra("EXTRA_PRODUCT_CODE", purchasedProductCode);
                            itemPurIntent.putExtra("EXTRA_QTY_OF_ITEM_PURCHASED", purchasedQuantity);
                            itemPurIntent.putExtra("EXTRA_DELIVERY_TYPE", purchasedDelivery);
                            itemPurIntent.putExtra("EXTRA_PICKUP_LOCATION", purchasedPickup);
                            itemPurIntent.putExtra("EXTRA_PRODUCT_ID", purchasedProductId);
                            itemPurIntent.putExtra("EXTRA_PRODUCT_UNIT_PRICE", purchasedUnitPrice);

                            Log.d("fujifilm.spa.sdk", "Item Purchased Broadcast Sent");
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(itemPurIntent);
                        }
                        break;
                    case "orderComplete":
                        int numberOfItems = 0, numberOfDistinctItems = 0;
                        // This local String shadows the activity's paymentType field. Inside this
                        // case the name refers to the payment type reported by the page, not the
                        // PaymentType field.
                        String paymentType = "", currencyType = "";
                        double subtotal = 0, tax = 0, shipping = 0, discount = 0, total = 0;
                        String orderRetailer = "", orderServiceType = "", orderDeliveryMethod = "", orderStoreNumber = "";

                        for (int i = 0; i < jAttributesArray.length(); i++) {
                            obj = jAttributesArray.getJSONObject(i);
                            if(obj.getString("attribute").equalsIgnoreCase("numberOfItems")) {
                                // getInt here, unlike the string parsing in "exit" and
                                // "itemPurchased".
                                numberOfItems = obj.getInt("value");
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("numberOfDistinctItems")) {
                                numberOfDistinctItems = obj.getInt("value");
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("orderPaymentType")) {
                                paymentType = obj.getString("value");
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("orderCurrencyType")) {
                                currencyType = obj.getString("value");
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("orderSubtotal")) {
                                subtotal = obj.getDouble("value");
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("orderTax")) {
                                tax = obj.getDouble("value");
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("orderShipping")) {
                                shipping = obj.getDouble("value");
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("orderDiscount")) {
                                discount = obj.getDouble("value");
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("orderTotal")) {
                                total = obj.getDouble("value");
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("orderRetailer")) {
                                orderRetailer = obj.getString("value");
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("orderServiceType")) {
                                orderServiceType = obj.getString("value");
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("orderDeliveryMethod")) {
                                orderDeliveryMethod = obj.getString("value");
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("storeNumber")) {
                                orderStoreNumber = obj.getString("value");
                            }
                        }

                        // Sent whatever attributes arrived. Missing fields go out as 0 or "", so
                        // receivers cannot tell an absent value from a real zero.
                        Intent orderCompleteIntent = new Intent("com.elsadex.libs.spa.Analytics.Event");
                        orderCompleteIntent.putExtra("FUJI_ANALYTICS_EVENT", "ACTION_ORDER_COMPLETED");
                        orderCompleteIntent.putExtra("EXTRA_NUMBER_OF_ITEMS_PURCHASED", numberOfItems);
                        orderCompleteIntent.putExtra("EXTRA_NUMBER_OF_DISTINCT_ITEMS", numberOfDistinctItems);
                        orderCompleteIntent.putExtra("EXTRA_ORDER_PAYMENT_TYPE", paymentType);
                        orderCompleteIntent.putExtra("EXTRA_ORDER_CURRENCY_TYPE", currencyType);
                        orderCompleteIntent.putExtra("EXTRA_ORDER_SUBTOTAL", subtotal);
                        orderCompleteIntent.putExtra("EXTRA_ORDER_TAX", tax);
                        orderCompleteIntent.putExtra("EXTRA_ORDER_SHIPPING", shipping);
                        orderCompleteIntent.putExtra("EXTRA_ORDER_DISCOUNT", discount);
                        orderCompleteIntent.putExtra("EXTRA_ORDER_TOTAL", total);
                        orderCompleteIntent.putExtra("EXTRA_ORDER_RETAILER", orderRetailer);
                        orderCompleteIntent.putExtra("EXTRA_ORDER_SERVICE_TYPE", orderServiceType);
                        orderCompleteIntent.putExtra("EXTRA_ORDER_DELIVERY_METHOD", orderDeliveryMethod);
                        orderCompleteIntent.putExtra("EXTRA_STORE_NUMBER", orderStoreNumber);

                        Log.d("fujifilm.spa.sdk", "Order Complete Broadcast Sent");
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(orderCompleteIntent);
                        break;
                    case "checkoutStarted":

                        int startNumberOfItems = 0, startDistinctItems = 0;
                        String startCurrencyType = "";
                        double startSubtotal = 0;
                        boolean isPreservedCart = false;
                        String storeNumber = "", startRetailer = "", startServiceType = "";

                        for (int i = 0; i < jAttributesArray.length(); i++) {
                            obj = jAttributesArray.getJSONObject(i);
                            if(obj.getString("attribute").equalsIgnoreCase("numberOfItems")) {
                                startNumberOfItems = obj.getInt("value");
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("numberOfDistinctItems")) {
                                startDistinctItems = obj.getInt("value");
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("orderCurrencyType")) {
                                startCurrencyType = obj.getString("value");
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("orderSubtotal")) {
                                startSubtotal = obj.getDouble("value");
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("isPreservedCart")) {
                                // Defaults to false when the page does not send it.
                                isPreservedCart = obj.getBoolean("value");
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("storeNumber")) {
                                storeNumber = obj.getString("value");
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("orderRetailer")) {
                                startRetailer = obj.getString("value");
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("orderServiceType")) {
                                startServiceType = obj.getString("value");
                            }
                        }

                        // The item count, distinct count, currency, subtotal, store and retailer
                        // keys are the same ones used by ACTION_ORDER_COMPLETED. Receivers tell
                        // the two apart only by FUJI_ANALYTICS_EVENT.
                        Intent startIntent = new Intent("com.elsadex.libs.spa.Analytics.Event");
                        startIntent.putExtra("FUJI_ANALYTICS_EVENT", "ACTION_CHECKOUT_STARTED");
                        startIntent.putExtra("EXTRA_NUMBER_OF_ITEMS_PURCHASED", startNumberOfItems);
                        startIntent.putExtra("EXTRA_NUMBER_OF_DISTINCT_ITEMS", startDistinctItems);
                        startIntent.putExtra("EXTRA_ORDER_CURRENCY_TYPE", startCurrencyType);
                        startIntent.putExtra("EXTRA_ORDER_SUBTOTAL", startSubtotal);
                        startIntent.putExtra("EXTRA_IS_PRESERVED_CART", isPreservedCart);
                        startIntent.putExtra("EXTRA_STORE_NUMBER", storeNumber);
                        startIntent.putExtra("EXTRA_ORDER_RETAILER", startRetailer);
                        startIntent.putExtra("EXTRA_ORDER_SERVICE_TYPE", startServiceType);

                        Log.d("fujifilm.spa.sdk", "Checkout Started Broadcast Sent");
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(startIntent);


                        break;
                    case "storesSearched":

                        // Double.MIN_VALUE marks a coordinate that was not sent
                        double latitude = Double.MIN_VALUE, longitude = Double.MIN_VALUE;
                        int searchRadius = 0;
                        String zipCode = "";
                        int searchResultCount = 0;

                        for (int i = 0; i < jAttributesArray.length(); i++) {
                            obj = jAttributesArray.getJSONObject(i);
                            // A JSON null value leaves the marker or empty zip in place instead of
                            // throwing.
                            if(obj.getString("attribute").equalsIgnoreCase("searchLatitude") && !obj.isNull("value")) {
                                latitude = obj.getDouble("value");
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("searchLongitude") && !obj.isNull("value")) {
                                longitude = obj.getDouble("value");
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("searchZip") && !obj.isNull("value")) {
                                zipCode = obj.getString("value");
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("searchRadius")) {
                                // Unlike the coordinates and zip, radius and result count have no
                                // isNull check. A JSON null here throws, so the store search
                                // broadcast is skipped entirely.
                                searchRadius = obj.getInt("value");
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("searchResultsCount")) {
                                searchResultCount = obj.getInt("value");
                            }
                        }

                        Intent storeSearchIntent = new Intent("com.elsadex.libs.spa.Analytics.Event");
                        storeSearchIntent.putExtra("FUJI_ANALYTICS_EVENT", "ACTION_STORE_SEARCHED");

                        // A missing coordinate is left out of the intent rather than sent as a
                        // default. Receivers should test hasExtra before reading either
                        // coordinate.
                        if(latitude != Double.MIN_VALUE){
                            storeSearchIntent.putExtra("EXTRA_STORE_SEARCH_LATITUDE", latitude);
                        }
                        if(longitude != Double.MIN_VALUE){
                            // The two coordinate keys differ in form ("SEARCH" and "SEARCHED").
                            // Receivers must use these exact strings.
                            storeSearchIntent.putExtra("EXTRA_STORE_SEARCHED_LONGITUDE", longitude);
                        }

                        storeSearchIntent.putExtra("EXTRA_STORE_SEARCH_RADIUS", searchRadius);
                        storeSearchIntent.putExtra("EXTRA_STORE_SEARCH_ZIP_CODE", zipCode);
                        storeSearchIntent.putExtra("EXTRA_STORE_SEARCH_RESULT_COUNT", searchResultCount);

                        // This case and the ones after it send without a debug log line.
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(storeSearchIntent);

                        break;
                    case "removedFromCart":

                        String removedProductCode = "";
                        String removedProductId = "";

                        for (int i = 0; i < jAttributesArray.length(); i++) {
                            obj = jAttributesArray.getJSONObject(i);
                            if(obj.getString("attribute").equalsIgnoreCase("productRemoved")) {
                                removedProductCode = obj.getString("value");
                            }
                            else if(obj.getString("attribute").equalsIgnoreCase("productCodeRemoved")) {
                                removedProductId = obj.getString("value");
                            }
                        }

                        // Always sent, even when both product fields are missing and go out as "".
                        Intent removedIntent = new Intent("com.elsadex.libs.spa.Analytics.Event");
                        removedIntent.putExtra("FUJI_ANALYTICS_EVENT", "ACTION_PRODUCT_REMOVED");
                        removedIntent.putExtra("EXTRA_PRODUCT_CODE", removedProductCode);
                        removedIntent.putExtra("EXTRA_PRODUCT_ID", removedProductId);

                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(removedIntent);

                        break;
                    case "productEdited":
                        // Carries no attributes beyond the event name.
                        Intent editedIntent = new Intent("com.elsadex.libs.spa.Analytics.Event");
                        editedIntent.putExtra("FUJI_ANALYTICS_EVENT", "ACTION_PRODUCT_EDITED");
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(editedIntent);
                        break;
                    case "storeFavorited":

                        String favoritedStoreNumber = "";

                        for (int i = 0; i < jAttributesArray.length(); i++) {
                            obj = jAttributesArray.getJSONObject(i);
                            if(obj.getString("attribute").equalsIgnoreCase("favoritedStoreNumber")) {
                                favoritedStoreNumber = obj.getString("value");
                            }
                        }

                        // Always sent. The store number is "" if the page omitted it.
                        Intent favoritedIntent = new Intent("com.elsadex.libs.spa.Analytics.Event");
                        favoritedIntent.putExtra("FUJI_ANALYTICS_EVENT", "ACTION_STORE_FAVORITED");
                        favoritedIntent.putExtra("EXTRA_FAVORITED_STORE_NUMBER", favoritedStoreNumber);
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(favoritedIntent);

                        break;
                    default: break;
                }
            } catch(Exception genericError) {
                // Catching everything keeps a bad payload from reaching the page script. The only
                // trace is the stack trace and this log line.
                genericError.printStackTrace();
                Log.e("fujifilm.spa.sdk", "Analytics Logging Error");
            }
        }
    }
}
