/*
 * Answers image, video or audio queries by walking the folder tree in sorted name order and adding
 * one row per file whose guessed MIME type matches the URI's second path segment. The rows are
 * then filtered through a throwaway in-memory SQLite table, sorted, and projected into a
 * MatrixCursor. Image rows also get their bounds and EXIF fields from readImage. indexOf maps
 * column names to row positions and throws for an unknown name.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.net.URLConnection;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Stand-in for the device's MediaStore provider (authority "media"), which the Android host here
 * (Robolectric) lacks. It lists the files under one folder and its subfolders: images at
 * content://media/external/images/media, videos at .../video/media and audio files at
 * .../audio/media. An image row carries its size, EXIF date taken, place and orientation, width
 * and height; every row carries its folder as bucket. Read only; it supports a projection and a
 * "column [ASC|DESC]" sort order, and a selection (SQL over its columns). Tests and the start command register it, e.g.
 * {@code ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new MediaStoreProvider(folder))}.
 */
public class MediaStoreProvider extends ContentProvider {

    private static final String[] COLUMNS = {
            MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.MediaColumns.DATE_TAKEN,
            MediaStore.MediaColumns.ORIENTATION, MediaStore.MediaColumns.WIDTH, MediaStore.MediaColumns.HEIGHT,
            MediaStore.MediaColumns.BUCKET_ID, MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
            MediaStore.Images.ImageColumns.LATITUDE, MediaStore.Images.ImageColumns.LONGITUDE};

    private final File folder;

    public MediaStoreProvider(File folder) {
        this.folder = folder;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> segments = uri.getPathSegments();
        String kind = segments.size() >= 2 ? segments.get(1) : "";
        String mimePrefix = kind.equals("images") ? "image/" : kind.equals("video") ? "video/" : kind.equals("audio") ? "audio/" : null;
        if (mimePrefix == null) {
            return null;
        }
        List<Object[]> rows = new ArrayList<>();
        addFiles(folder, mimePrefix, rows);
        if (selection != null) {
            rows = select(rows, selection, selectionArgs);
        }
        if (sortOrder != null) {
            String[] parts = sortOrder.trim().split("\\s+");
            int column = indexOf(parts[0]);
            Comparator<Object[]> comparator = Comparator.comparing(row -> (Comparable) row[column], Comparator.nullsFirst(Comparator.naturalOrder()));
            rows.sort(parts.length > 1 && parts[1].equalsIgnoreCase("DESC") ? comparator.reversed() : comparator);
        }
        String[] columns = projection == null ? COLUMNS : projection;
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Object[] row : rows) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = row[indexOf(columns[i])];
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    /** The rows that match the selection, found by SQLite over an in-memory copy of them. */
    private static List<Object[]> select(List<Object[]> rows, String selection, String[] selectionArgs) {
        List<Object[]> selected = new ArrayList<>();
        SQLiteDatabase db = SQLiteDatabase.create(null);
        try {
            db.execSQL("CREATE TABLE m (row_index INTEGER, " + String.join(", ", COLUMNS) + ")");
            for (int r = 0; r < rows.size(); r++) {
                ContentValues values = new ContentValues();
                values.put("row_index", r);
                for (int i = 0; i < COLUMNS.length; i++) {
                    Object value = rows.get(r)[i];
                    if (value instanceof Number && !(value instanceof Double)) {
                        values.put(COLUMNS[i], ((Number) value).longValue());
                    } else if (value instanceof Double) {
                        values.put(COLUMNS[i], (Double) value);
                    } else {
                        values.put(COLUMNS[i], (String) value);
                    }
                }
                db.insert("m", null, values);
            }
            try (Cursor cursor = db.query("m", new String[]{"row_index"}, selection, selectionArgs, null, null, "row_index")) {
                while (cursor.moveToNext()) {
                    selected.add(rows.get(cursor.getInt(0)));
                }
            }
        } finally {
            db.close();
        }
        return selected;
    }

    private void addFiles(File dir, String mimePrefix, List<Object[]> rows) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                addFiles(file, mimePrefix, rows);
                continue;
            }
            String mimeType = URLConnection.guessContentTypeFromName(file.getName());
            if (mimeType == null || !mimeType.startsWith(mimePrefix)) {
                continue;
            }
            String name = file.getName();
            Object[] row = {(long) file.getAbsolutePath().hashCode() & 0xffffffffL, file.getAbsolutePath(), name,
                    name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name, file.length(), mimeType,
                    file.lastModified() / 1000, file.lastModified() / 1000, null, null, null, null,
                    (long) file.getParentFile().getAbsolutePath().hashCode(), file.getParentFile().getName(), null, null};
            if (mimePrefix.equals("image/")) {
                readImage(file, row);
            }
            rows.add(row);
        }
    }

    private static void readImage(File file, Object[] row) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        row[indexOf(MediaStore.MediaColumns.WIDTH)] = options.outWidth;
        row[indexOf(MediaStore.MediaColumns.HEIGHT)] = options.outHeight;
        row[indexOf(MediaStore.MediaColumns.ORIENTATION)] = 0;
        try {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            String dateTime = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
            Date date = dateTime == null ? null : new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse(dateTime, new ParsePosition(0));
            row[indexOf(MediaStore.MediaColumns.DATE_TAKEN)] = date == null ? null : date.getTime();
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            row[indexOf(MediaStore.MediaColumns.ORIENTATION)] = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                    : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180 : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
            float[] latLong = new float[2];
            if (exif.getLatLong(latLong)) {
                row[indexOf(MediaStore.Images.ImageColumns.LATITUDE)] = (double) latLong[0];
                row[indexOf(MediaStore.Images.ImageColumns.LONGITUDE)] = (double) latLong[1];
            }
        } catch (Exception e) {
            // No readable EXIF: the row keeps no date, place or orientation.
        }
    }

    private static int indexOf(String column) {
        for (int i = 0; i < COLUMNS.length; i++) {
            if (COLUMNS[i].equals(column)) {
                return i;
            }
        }
        throw new IllegalArgumentException("column: " + column);
    }

    /**
     * Returns null for every URI, whereas the platform MediaStore provider reports a MIME type for
     * its media collection URIs.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Always throws in this stub, while Android's MediaStore accepts inserts of new media rows.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read only");
    }

    /**
     * Always throws here, unlike the platform provider, which deletes matching media rows.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }

    /**
     * Always throws here, unlike the platform provider, which updates matching media rows.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }
}
