package com.stripe.android;

import com.stripe.android.model.PaymentMethod;

/** Test code's switch of the card payment stand-in: issue a card payment method (paid), or none (unpaid). */
public class TestStripe {
    public static void issuePaymentMethods(boolean paid) {
        Stripe.issuedPaymentMethod = paid ? new PaymentMethod("pm_test_card", PaymentMethod.Type.Card) : null;
    }
}
