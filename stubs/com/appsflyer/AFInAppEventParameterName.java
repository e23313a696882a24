package com.appsflyer;

/** Stand-in for the AppsFlyer SDK's event parameter names that the app sends (see AppsFlyerLib). */
public class AFInAppEventParameterName {
    /**
     * These values lack the af_ prefix that the AppsFlyer SDK's own constants carry, such as
     * af_revenue.
     */
    public static final String LOGIN_METHOD = "login_method";
    public static final String REGSITRATION_METHOD = "registration_method";
    public static final String CONTENT_TYPE = "content_type";
    public static final String CONTENT = "content";
    public static final String CONTENT_ID = "content_id";
    public static final String CURRENCY = "currency";
    public static final String PRICE = "price";
    public static final String QUANTITY = "quantity";
    public static final String ORDER_ID = "order_id";
    public static final String RECEIPT_ID = "receipt_id";
    public static final String REVENUE = "revenue";
}
