package com.appsflyer;

/** Stand-in for the AppsFlyer SDK's in-app event names that the app logs (see AppsFlyerLib). */
public class AFInAppEventType {
    public static final String LOGIN = "login";
    public static final String COMPLETE_REGISTRATION = "complete_registration";
    public static final String LIST_VIEW = "list_view";
    public static final String CONTENT_VIEW = "content_view";
    public static final String ADD_TO_CART = "add_to_cart";
    public static final String INITIATED_CHECKOUT = "initiated_checkout";
    public static final String PURCHASE = "purchase";
}
