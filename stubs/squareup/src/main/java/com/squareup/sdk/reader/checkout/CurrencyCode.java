// Stand-in for the Square Reader SDK (card-reader payments, not on any registry here): only the
// members the SDK calls. It takes no payment: every checkout ends with an error, never a success.
package com.squareup.sdk.reader.checkout;

import java.util.Currency;
import java.util.Locale;

public enum CurrencyCode {
    AUD, CAD, EUR, GBP, JPY, USD;

    /** The default locale's currency; USD when it has none or it is not one of these. */
    public static CurrencyCode current() {
        try {
            return valueOf(Currency.getInstance(Locale.getDefault()).getCurrencyCode());
        } catch (IllegalArgumentException e) {
            return USD;
        }
    }
}
