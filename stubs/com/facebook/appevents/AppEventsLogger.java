package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;

/**
 * Stand-in for Facebook App Events (ad attribution, a service that cannot be reached here): each event is kept with
 * its name, value and parameters in {@link #getEvents()} and written to the log; nothing is sent. A purchase is kept
 * as the event {@link #EVENT_NAME_PURCHASED} with its currency.
 */
public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";
    public static final String EVENT_NAME_PURCHASED = "purchased";

    /** One logged event. */
    public static class Event {
        public final String name;
        public final double valueToSum;
        public final Currency currency;
        public final Bundle parameters;

        Event(String name, double valueToSum, Currency currency, Bundle parameters) {
            this.name = name;
            this.valueToSum = valueToSum;
            this.currency = currency;
            this.parameters = parameters;
        }
    }

    private static final List<Event> events = Collections.synchronizedList(new ArrayList<>());

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        Log.i(TAG, "logEvent: " + eventName + " " + valueToSum + " " + parameters);
        events.add(new Event(eventName, valueToSum, null, parameters));
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        Log.i(TAG, "logPurchase: " + purchaseAmount + " " + currency + " " + parameters);
        events.add(new Event(EVENT_NAME_PURCHASED, purchaseAmount.doubleValue(), currency, parameters));
    }

    /** The events logged so far, oldest first. */
    public static List<Event> getEvents() {
        return events;
    }
}
