package com.dranoto.v3.gps;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.util.LinkedHashMap;
import java.util.Map;

/** Builds what the print (GPS) server is sent about a book: the device and app it was made on. */
public class GpsClient {

    /** The app and device a book is made on, sent with a new book. */
    public static Map<String, String> getMetaInfo(Context context) throws Exception {
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        Map<String, String> meta = new LinkedHashMap<>();
        meta.put("platform", "android");
        meta.put("osVersion", Build.VERSION.RELEASE);
        meta.put("device", Build.MANUFACTURER + " " + Build.MODEL);
        meta.put("appId", context.getPackageName());
        meta.put("appVersion", info.versionName);
        return meta;
    }
}
