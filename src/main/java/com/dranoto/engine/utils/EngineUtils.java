package com.dranoto.engine.utils;

import android.content.Context;
import android.os.Bundle;
import android.provider.MediaStore;

/** Settings handed to the event engine. */
public class EngineUtils {
    public static final String KEY_COLLECTION_URI = "collection.uri";
    public static final String KEY_MIME_TYPES = "mime.types";

    /** The events-only job scans the external JPEG images. */
    public static Bundle getSpecialCaseProcessorSaveExParams(Context context) {
        Bundle params = new Bundle();
        params.putParcelable(KEY_COLLECTION_URI, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        params.putStringArray(KEY_MIME_TYPES, new String[]{"image/jpeg"});
        return params;
    }
}
