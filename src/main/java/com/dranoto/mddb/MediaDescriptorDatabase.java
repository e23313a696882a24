/*
 * One SQLiteOpenHelper, cached in a static field, backs two tables. The media table has one row
 * per file path; the status table is keyed by file path plus analyzer name, version and extra.
 * Media is a record of nullable fields. It turns into ContentValues holding only its non-null
 * fields and is rebuilt from a cursor with SQL NULL mapped back to null. Medias saves by inserting
 * the bare key and then updating the set fields, so separate scanners each add their own columns
 * to the same row.
 */
package com.dranoto.mddb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The media descriptor database: one row per media file with what the scanners found in it. A save
 * writes only the fields the record holds, so one scanner never wipes what another stored.
 */
public class MediaDescriptorDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "mddb.db";
    /**
     * Raising this number calls onUpgrade, which is empty, so existing tables would keep their old
     * columns.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_MEDIA = "media";
    private static MediaDescriptorDatabase instance;
    /**
     * The path the cached helper was built for, compared on each call to decide whether the cache
     * still fits.
     */
    private static File instancePath;

    private MediaDescriptorDatabase(Context context) {
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    /** The one open database of the process; MediaAnalyzer keeps its statuses in it too. */
    public static synchronized SQLiteDatabase getDatabase(Context context) {
        File path = context.getDatabasePath(DATABASE_NAME);
        // A new helper is built on first use, or when the context resolves the file name to a
        // different path than the cached one.
        if (instance == null || !path.equals(instancePath)) {
            instance = new MediaDescriptorDatabase(context);
            instancePath = path;
        }
        // The helper opens or creates the file on first call, running onCreate, and returns its
        // open connection on later calls.
        return instance.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // These column names must match the keys used in toContentValues and fromCursor.
        // similarity_score holds the score map as JSON text.
        db.execSQL("CREATE TABLE media (file_path TEXT PRIMARY KEY, media_type TEXT, width INTEGER, height INTEGER,"
                + " mime_type TEXT, duration INTEGER, date_time INTEGER, orientation INTEGER, location TEXT, bit_rate REAL,"
                + " frame_rate REAL, latitude REAL, longitude REAL, similarity_score TEXT, memo_pic_state INTEGER)");
        // The four-part key keeps one status row per analyzer identity per file. A new version or
        // extra therefore adds a row rather than replacing the old one.
        db.execSQL("CREATE TABLE status (file_path TEXT, analyzer_name TEXT, analyzer_version TEXT, analyzer_extra TEXT,"
                + " state INTEGER, time INTEGER, PRIMARY KEY (file_path, analyzer_name, analyzer_version, analyzer_extra))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public enum MediaType {
        IMAGE, VIDEO, AUDIO
    }

    /**
     * Every field is boxed so that null can mean "not known"; insertOrUpdate relies on this to
     * write only what a scanner found.
     */
    public static class Media {
        private static final Gson GSON = new Gson();

        private String filePath;
        private MediaType mediaType;
        private Integer width;
        private Integer height;
        private String mimeType;
        private Long duration;
        private Long dateTime;
        private Integer orientation;
        private String location;
        private Float bitRate;
        private Float frameRate;
        private Float latitude;
        private Float longitude;
        private Map<String, Double> similarityScore;
        private Integer memoPicState;

        /**
         * All fields other than path and type stay null, so saving this record alone writes only
         * media_type.
         */
        public static Media createFromFile(String filePath, MediaType mediaType) {
            Media media = new Media();
            media.filePath = filePath;
            media.mediaType = mediaType;
            return media;
        }

        /** The type follows the file name's MIME type: video, audio, else image. */
        public static Media createFromFile(String filePath) {
            // The guess looks only at the name. A name whose extension maps to no type gives null,
            // and the file is then treated as an image.
            String mimeType = URLConnection.guessContentTypeFromName(filePath);
            MediaType mediaType = MediaType.IMAGE;
            if (mimeType != null && mimeType.startsWith("video/")) {
                mediaType = MediaType.VIDEO;
            } else if (mimeType != null && mimeType.startsWith("audio/")) {
                mediaType = MediaType.AUDIO;
            }
            return createFromFile(filePath, mediaType);
        }

        public String getFilePath() {
            return filePath;
        }

        public MediaType getMediaType() {
            return mediaType;
        }

        public Integer getWidth() {
            return width;
        }

        public void setWidth(Integer width) {
            this.width = width;
        }

        public Integer getHeight() {
            return height;
        }

        public void setHeight(Integer height) {
            this.height = height;
        }

        public String getMimeType() {
            return mimeType;
        }

        public void setMimeType(String mimeType) {
            this.mimeType = mimeType;
        }

        public Long getDuration() {
            return duration;
        }

        public void setDuration(Long duration) {
            this.duration = duration;
        }

        public Long getDateTime() {
            return dateTime;
        }

        /**
         * Takes a primitive, so this setter can set the date but never clear it back to null; the
         * latitude and longitude setters work the same way.
         */
        public void setDateTime(long dateTime) {
            this.dateTime = dateTime;
        }

        public Integer getOrientation() {
            return orientation;
        }

        public void setOrientation(Integer orientation) {
            this.orientation = orientation;
        }

        public void setLocation(String location) {
            this.location = location;
        }

        public void setBitRate(Float bitRate) {
            this.bitRate = bitRate;
        }

        public void setFrameRate(Float frameRate) {
            this.frameRate = frameRate;
        }

        /** 0 when unknown. */
        public float getLatitude() {
            // A stored 0 and a missing value look the same to callers.
            return latitude == null ? 0f : latitude;
        }

        public void setLatitude(float latitude) {
            this.latitude = latitude;
        }

        /** 0 when unknown. */
        public float getLongitude() {
            return longitude == null ? 0f : longitude;
        }

        public void setLongitude(float longitude) {
            this.longitude = longitude;
        }

        public Map<String, Double> getSimilarityScore() {
            return similarityScore;
        }

        public void setSimilarityScore(Map<String, Double> similarityScore) {
            this.similarityScore = similarityScore;
        }

        /** 0 for an ordinary photo, another value for a memo or document shot, null before the label scan. */
        public Integer getMemoPicState() {
            return memoPicState;
        }

        public void setMemoPicState(Integer memoPicState) {
            this.memoPicState = memoPicState;
        }

        /** Taller than wide as shown, after the orientation's rotation. */
        public boolean isPortrait() {
            if (width == null || height == null) {
                return false;
            }
            // Only exactly 90 or 270 swap the sides; other values, such as 180 or -90, are taken
            // as unrotated. For example, 4000x3000 with orientation 90 is shown 3000 wide and 4000
            // tall, so it is portrait.
            boolean turned = orientation != null && (orientation == 90 || orientation == 270);
            // A square image is never portrait.
            return turned ? width > height : height > width;
        }

        /** The long side at least twice the short side. */
        public boolean isPanorama() {
            if (width == null || height == null || width <= 0 || height <= 0) {
                return false;
            }
            // For example, 6000x2500 is a panorama because 6000 >= 5000, while 4000x3000 is not
            // because 4000 < 6000.
            return Math.max(width, height) >= 2 * Math.min(width, height);
        }

        /**
         * Null fields are left out, so the update in insertOrUpdate leaves those columns as
         * stored. file_path is left out too, because it is the key in the WHERE clause.
         */
        private ContentValues toContentValues() {
            ContentValues values = new ContentValues();
            if (mediaType != null) values.put("media_type", mediaType.name());
            if (width != null) values.put("width", width);
            if (height != null) values.put("height", height);
            if (mimeType != null) values.put("mime_type", mimeType);
            if (duration != null) values.put("duration", duration);
            if (dateTime != null) values.put("date_time", dateTime);
            if (orientation != null) values.put("orientation", orientation);
            if (location != null) values.put("location", location);
            if (bitRate != null) values.put("bit_rate", bitRate);
            if (frameRate != null) values.put("frame_rate", frameRate);
            if (latitude != null) values.put("latitude", latitude);
            if (longitude != null) values.put("longitude", longitude);
            // Gson turns the map into JSON text; fromCursor reads it back.
            if (similarityScore != null) values.put("similarity_score", GSON.toJson(similarityScore));
            if (memoPicState != null) values.put("memo_pic_state", memoPicState);
            return values;
        }

        private static Media fromCursor(Cursor cursor) {
            Media media = new Media();
            media.filePath = cursor.getString(cursor.getColumnIndexOrThrow("file_path"));
            String type = getString(cursor, "media_type");
            // valueOf throws on a name that is not one of the enum's. Stored names come from
            // name() in toContentValues.
            media.mediaType = type == null ? null : MediaType.valueOf(type);
            media.width = getInt(cursor, "width");
            media.height = getInt(cursor, "height");
            media.mimeType = getString(cursor, "mime_type");
            media.duration = getLong(cursor, "duration");
            media.dateTime = getLong(cursor, "date_time");
            media.orientation = getInt(cursor, "orientation");
            media.location = getString(cursor, "location");
            media.bitRate = getFloat(cursor, "bit_rate");
            media.frameRate = getFloat(cursor, "frame_rate");
            media.latitude = getFloat(cursor, "latitude");
            media.longitude = getFloat(cursor, "longitude");
            String scores = getString(cursor, "similarity_score");
            // The anonymous TypeToken subclass keeps the generic type, so Gson builds a Map of
            // String to Double instead of a raw map.
            media.similarityScore = scores == null ? null : GSON.<Map<String, Double>>fromJson(scores, new TypeToken<Map<String, Double>>() {}.getType());
            media.memoPicState = getInt(cursor, "memo_pic_state");
            return media;
        }

        private static String getString(Cursor cursor, String column) {
            return cursor.getString(cursor.getColumnIndexOrThrow(column));
        }

        private static Long getLong(Cursor cursor, String column) {
            int index = cursor.getColumnIndexOrThrow(column);
            // The isNull check is needed because getLong returns 0 for SQL NULL, which would look
            // like a real zero; getInt and getFloat below behave the same way.
            return cursor.isNull(index) ? null : cursor.getLong(index);
        }

        private static Integer getInt(Cursor cursor, String column) {
            int index = cursor.getColumnIndexOrThrow(column);
            return cursor.isNull(index) ? null : cursor.getInt(index);
        }

        private static Float getFloat(Cursor cursor, String column) {
            int index = cursor.getColumnIndexOrThrow(column);
            return cursor.isNull(index) ? null : cursor.getFloat(index);
        }

        @Override
        public String toString() {
            return "Media{" + filePath + ", " + mediaType + ", " + width + "x" + height + ", " + mimeType + ", dateTime=" + dateTime
                    + ", orientation=" + orientation + ", lat/long=" + latitude + "/" + longitude + ", memoPicState=" + memoPicState
                    + ", similarityScore=" + similarityScore + "}";
        }
    }

    public static class Medias {

        /** Adds the row, or writes the record's set fields over the stored row and keeps the others. */
        public static void insertOrUpdate(Context context, Media media) {
            SQLiteDatabase db = getDatabase(context);
            // The insert and the update commit together, or neither does if either throws.
            db.beginTransaction();
            try {
                ContentValues key = new ContentValues();
                key.put("file_path", media.getFilePath());
                // If the row already exists, the ignore leaves it as it is. A new row starts with
                // every other column NULL.
                db.insertWithOnConflict(TABLE_MEDIA, null, key, SQLiteDatabase.CONFLICT_IGNORE);
                ContentValues values = media.toContentValues();
                // Skipped for a record with no set fields, because update rejects empty values.
                if (values.size() > 0) {
                    db.update(TABLE_MEDIA, values, "file_path = ?", new String[]{media.getFilePath()});
                }
                // Without this call, endTransaction rolls both steps back.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        /** The stored record of the file, or null. */
        public static Media query(Context context, String filePath) {
            try (Cursor cursor = getDatabase(context).query(TABLE_MEDIA, null, "file_path = ?", new String[]{filePath}, null, null, null)) {
                // file_path is the primary key, so the cursor holds at most one row.
                return cursor.moveToFirst() ? Media.fromCursor(cursor) : null;
            }
        }

        /** Every stored record, in file path order. */
        public static List<Media> queryAll(Context context) {
            List<Media> list = new ArrayList<>();
            // Loads every row into memory at once, ordered by file path as text.
            try (Cursor cursor = getDatabase(context).query(TABLE_MEDIA, null, null, null, null, null, "file_path")) {
                while (cursor.moveToNext()) {
                    list.add(Media.fromCursor(cursor));
                }
            }
            return list;
        }
    }
}
