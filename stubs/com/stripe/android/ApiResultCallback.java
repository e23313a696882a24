package com.stripe.android;

/** Stand-in for the Stripe Android SDK's result callback (see Stripe). */
public interface ApiResultCallback<T> {
    void onSuccess(T result);

    void onError(Exception e);
}
