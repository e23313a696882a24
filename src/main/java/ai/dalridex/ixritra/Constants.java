package ai.dalridex.ixritra;

import android.Manifest;

public class Constants {
    /** Runtime permissions the app needs before it reads the photo library. */
    public static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE};
}
