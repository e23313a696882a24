package com.stripe.android.model;

/** Stand-in for the Stripe Android SDK's card details of a new payment method (see com.stripe.android.Stripe). */
public class PaymentMethodCreateParams {
    public final String number;
    public final String expiry;
    public final String cvc;

    public PaymentMethodCreateParams(String number, String expiry, String cvc) {
        this.number = number;
        this.expiry = expiry;
        this.cvc = cvc;
    }
}
