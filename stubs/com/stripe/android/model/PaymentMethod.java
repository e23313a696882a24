package com.stripe.android.model;

/** Stand-in for the Stripe Android SDK's payment method: its id and type (see com.stripe.android.Stripe). */
public class PaymentMethod {
    public enum Type {
        Card
    }

    public final String id;
    public final Type type;

    public PaymentMethod(String id, Type type) {
        this.id = id;
        this.type = type;
    }
}
