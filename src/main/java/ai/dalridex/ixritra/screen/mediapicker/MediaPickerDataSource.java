/*
 * An SQLite helper over a single media table keyed by file path. The sync writes rows through
 * insertOrUpdate, validate deletes rows whose files are gone, and the picker reads the paths
 * newest first through getPathList. The schema is created at version 1, and onUpgrade does
 * nothing.
 */
package ai.dalridex.ixritra.screen.mediapicker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The picker's own table of the images that SyncMediaStore found, one row per path. */
public class MediaPickerDataSource extends SQLiteOpenHelper {
    private static final String TABLE = "media";

    public MediaPickerDataSource(Context context) {
        // onUpgrade runs only when this version number rises above the stored one.
        super(context, "mediapicker.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // data is the PRIMARY KEY, so a path has one row; inserting the same path twice fails,
        // which is why insertOrUpdate tries an update first.
        db.execSQL("CREATE TABLE " + TABLE + " (data TEXT PRIMARY KEY, date_taken INTEGER, year TEXT, month TEXT,"
                + " day TEXT, orientation INTEGER, is_landscape INTEGER, width INTEGER, height INTEGER, bucket TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Drops the rows whose file no longer exists. */
    public void validate() {
        SQLiteDatabase db = getWritableDatabase();
        try (Cursor cursor = db.query(TABLE, new String[]{"data"}, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                String data = cursor.getString(0);
                // Each stored path is checked against the file system; File.exists is false for a
                // missing or unreachable file, and its row is removed.
                if (!new File(data).exists()) {
                    db.delete(TABLE, "data = ?", new String[]{data});
                }
            }
        }
    }

    /** Updates the row of media's path with the values it holds, or inserts a new row. */
    public void insertOrUpdate(Media media) {
        ContentValues values = new ContentValues();
        values.put("data", media.data);
        values.put("date_taken", media.dateTaken);
        values.put("year", media.dateTakenYear);
        values.put("month", media.dateTakenMonth);
        values.put("day", media.dateTakenDay);
        values.put("orientation", media.orientation);
        values.put("is_landscape", media.isLandscape);
        // Height and bucket are written together with width, so when width is unset an update
        // keeps all three stored columns and a new row gets NULL in them.
        if (media.width != null) {
            values.put("width", media.width);
            values.put("height", media.height);
            values.put("bucket", media.bucket);
        }
        SQLiteDatabase db = getWritableDatabase();
        // update returns the number of rows changed; 0 means the path is not stored yet, so it is
        // inserted.
        if (db.update(TABLE, values, "data = ?", new String[]{media.data}) == 0) {
            db.insert(TABLE, null, values);
        }
    }

    /** The paths of all rows, newest first. */
    public List<String> getPathList() {
        List<String> paths = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"data"}, null, null, null, null,
                "date_taken DESC")) {
            while (cursor.moveToNext()) {
                paths.add(cursor.getString(0));
            }
        }
        return paths;
    }
}
