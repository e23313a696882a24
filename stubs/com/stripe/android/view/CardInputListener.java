package com.stripe.android.view;

/** Stand-in for the Stripe Android SDK's card input listener (see CardInputWidget). */
public interface CardInputListener {
    enum FocusField {
        CardNumber, ExpiryDate, Cvc
    }

    void onFocusChange(FocusField focusField);

    void onCardComplete();

    void onExpirationComplete();

    void onCvcComplete();
}
