// Stand-in for the Square Reader SDK (card-reader payments, not on any registry here): only the
// members the SDK calls. It takes no payment: every checkout ends with an error, never a success.
package com.squareup.sdk.reader.checkout;

public final class CheckoutParameters {

    private final Money amountMoney;

    private CheckoutParameters(Money amountMoney) {
        this.amountMoney = amountMoney;
    }

    public static Builder newBuilder(Money amountMoney) {
        return new Builder(amountMoney);
    }

    public static final class Builder {

        private final Money amountMoney;

        private Builder(Money amountMoney) {
            this.amountMoney = amountMoney;
        }

        public CheckoutParameters build() {
            return new CheckoutParameters(amountMoney);
        }
    }
}
