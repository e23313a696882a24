package com.dranoto.videostory.utils;

import android.content.Context;

public class VideoStoryUtils {

    public static final String PREFERENCES = "video.story";
    public static final String KEY_KILL_ALL_SERVICES = "kill.all.services";

    /** True while the background services must not run: the "kill.all.services" setting. */
    public static boolean needToKillAllServices(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(KEY_KILL_ALL_SERVICES, false);
    }
}
