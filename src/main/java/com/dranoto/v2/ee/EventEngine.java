package com.dranoto.v2.ee;

import android.content.Context;
import android.os.Bundle;

import com.dranoto.v2.ee.service.EventEngineServiceEventsOnlyV3;

/** Starts the event engine's jobs. */
public class EventEngine {

    /** Starts finding the event collections of the media the params name; see EventEngineServiceEventsOnlyV3. */
    public static void startAlbumEngineEventsOnly(Context context, Bundle params, String trigger) {
        EventEngineServiceEventsOnlyV3.start(context, params, trigger);
    }
}
