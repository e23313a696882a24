package com.facebook.appevents;

/** Stand-in for Facebook App Events' event and parameter names that the app uses (see AppEventsLogger). */
public class AppEventsConstants {
    public static final String EVENT_NAME_VIEWED_CONTENT = "viewed_content";
    public static final String EVENT_NAME_ADDED_TO_CART = "added_to_cart";
    public static final String EVENT_NAME_INITIATED_CHECKOUT = "initiated_checkout";
    public static final String EVENT_NAME_ADDED_PAYMENT_INFO = "added_payment_info";
    public static final String EVENT_PARAM_CURRENCY = "currency";
    public static final String EVENT_PARAM_CONTENT_TYPE = "content_type";
    public static final String EVENT_PARAM_CONTENT_ID = "content_id";
    public static final String EVENT_PARAM_SUCCESS = "success";
}
