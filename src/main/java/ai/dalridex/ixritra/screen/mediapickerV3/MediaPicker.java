package ai.dalridex.ixritra.screen.mediapickerV3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.Locale;

import ai.dalridex.ixritra.screen.mediapicker.MediaPickerDataSource;

/** The photo picker: its data source, its launcher and the reader of its result. */
public enum MediaPicker {
    INSTANCE;

    static final String EXTRA_MIN = "min";
    static final String EXTRA_MAX = "max";
    static final String EXTRA_FILE_PATH = "file.path";
    static final String EXTRA_PATH_LIST = "path.list";

    public static final SimpleDateFormat DB_SIMPLE_DATE_FORMAT_YEAR = new SimpleDateFormat("yyyy", Locale.US);
    public static final SimpleDateFormat DB_SIMPLE_DATE_FORMAT_MONTH = new SimpleDateFormat("MM", Locale.US);
    public static final SimpleDateFormat DB_SIMPLE_DATE_FORMAT_DAY = new SimpleDateFormat("dd", Locale.US);

    private Context dataSourceContext;
    private MediaPickerDataSource dataSource;

    /** One data source per application. */
    public synchronized MediaPickerDataSource getDataSource(Context context) {
        Context appContext = context.getApplicationContext();
        if (dataSource == null || dataSourceContext != appContext) {
            if (dataSource != null) {
                dataSource.close();
            }
            dataSourceContext = appContext;
            dataSource = new MediaPickerDataSource(appContext);
        }
        return dataSource;
    }

    /** The paths picked, from the picker's result; null when there is none. */
    public static String[] getPathList(Intent data) {
        return data == null ? null : data.getStringArrayExtra(EXTRA_PATH_LIST);
    }

    /**
     * Opens the picker for a result: the user picks from min to max photos; filePath, when it is
     * one of them, starts picked.
     */
    public static void startPickerBySingle(Activity activity, int requestCode, int min, int max, String filePath) {
        Intent intent = new Intent(activity, MediaPickerActivity.class)
                .putExtra(EXTRA_MIN, min)
                .putExtra(EXTRA_MAX, max)
                .putExtra(EXTRA_FILE_PATH, filePath);
        activity.startActivityForResult(intent, requestCode);
    }
}
