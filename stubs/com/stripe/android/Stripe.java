package com.stripe.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.PaymentMethod;
import com.stripe.android.model.PaymentMethodCreateParams;

/**
 * Stand-in for the Stripe Android SDK's client (card payments, a billing service that cannot be reached here). It
 * answers unpaid: {@link #createPaymentMethod} calls back {@code onError} on the main looper. Only code in this
 * package among the tests can make it issue a payment method instead ({@link #issuedPaymentMethod}).
 */
public class Stripe {
    /** The payment method handed to every caller; null (the default) answers unpaid. */
    static PaymentMethod issuedPaymentMethod;

    public Stripe(Context context, String publishableKey) {
    }

    public void createPaymentMethod(PaymentMethodCreateParams params, ApiResultCallback<PaymentMethod> callback) {
        PaymentMethod paymentMethod = issuedPaymentMethod;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (paymentMethod != null) {
                callback.onSuccess(paymentMethod);
            } else {
                callback.onError(new Exception("Card payments are not available"));
            }
        });
    }
}
