package com.stripe.android.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.stripe.android.model.PaymentMethodCreateParams;

/**
 * Stand-in for the Stripe Android SDK's card input: three fields (number, expiry, CVC). It gives card details only
 * when all three are filled, and tells its listener when each one is.
 */
public class CardInputWidget extends LinearLayout {
    private final EditText number;
    private final EditText expiry;
    private final EditText cvc;
    private CardInputListener listener;

    public CardInputWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        number = field(context, "Card number", 2f, CardInputListener.FocusField.CardNumber);
        expiry = field(context, "MM/YY", 1f, CardInputListener.FocusField.ExpiryDate);
        cvc = field(context, "CVC", 1f, CardInputListener.FocusField.Cvc);
    }

    private EditText field(Context context, String hint, float weight, CardInputListener.FocusField focusField) {
        EditText field = new EditText(context);
        field.setHint(hint);
        field.setInputType(InputType.TYPE_CLASS_NUMBER);
        field.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus && listener != null) {
                listener.onFocusChange(focusField);
            }
        });
        field.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // Any non-empty edit counts as complete here; Stripe's widget calls back only once
                // the entry is complete and valid.
                if (listener == null || s.length() == 0) {
                    return;
                }
                if (focusField == CardInputListener.FocusField.CardNumber) {
                    listener.onCardComplete();
                } else if (focusField == CardInputListener.FocusField.ExpiryDate) {
                    listener.onExpirationComplete();
                } else {
                    listener.onCvcComplete();
                }
            }
        });
        addView(field, new LayoutParams(0, LayoutParams.WRAP_CONTENT, weight));
        return field;
    }

    /**
     * Ignored here; Stripe's widget shows or requires a postal code field.
     */
    public void setPostalCodeEnabled(boolean enabled) {
    }

    public void setPostalCodeRequired(boolean required) {
    }

    public void setCardInputListener(CardInputListener listener) {
        this.listener = listener;
    }

    /** The card details, or null while a field is empty. */
    public PaymentMethodCreateParams getPaymentMethodCreateParams() {
        String n = number.getText().toString(), e = expiry.getText().toString(), c = cvc.getText().toString();
        // Only emptiness is checked, unlike Stripe, which also returns null for invalid details.
        if (n.isEmpty() || e.isEmpty() || c.isEmpty()) {
            return null;
        }
        return new PaymentMethodCreateParams(n, e, c);
    }
}
