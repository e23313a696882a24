/*
 * Records, in the status table of the media descriptor database, how far each analyzer has got
 * with each file. A Status carries the key (the file path plus the analyzer's name, version and
 * extra) and a state. query reads the state and time back into it, and insertOrUpdate writes them
 * and stamps the time. updateOnProgressToCompleted turns every on-progress row into completed
 * after a scan was cut off. The version is part of the key, so a new analyzer version matches none
 * of the rows stored under the old one.
 */
package com.dranoto.ma;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dranoto.mddb.MediaDescriptorDatabase;

/**
 * What each analyzer (name, version, extra) has done with each file: on progress while it scans,
 * completed after.
 */
public class MediaAnalyzer {

    /**
     * A Status that has been neither set nor queried holds 0, which is neither of these states.
     */
    public static final int STATE_ON_PROGRESS = 1;
    public static final int STATE_COMPLETED = 2;

    public static class Status {
        private String filePath;
        private String analyzerName;
        private String analyzerVersion;
        private String analyzerExtra;
        private int state;
        /**
         * Milliseconds from System.currentTimeMillis; only insertOrUpdate and query set it.
         */
        private long time;

        public Status(String filePath) {
            this.filePath = filePath;
        }

        public String getFilePath() {
            return filePath;
        }

        public void setAnalyzerName(String analyzerName) {
            this.analyzerName = analyzerName;
        }

        public void setAnalyzerVersion(String analyzerVersion) {
            this.analyzerVersion = analyzerVersion;
        }

        public void setAnalyzerExtra(String analyzerExtra) {
            this.analyzerExtra = analyzerExtra;
        }

        public int getState() {
            return state;
        }

        public void setState(int state) {
            this.state = state;
        }

        /** When the state was last set, in ms. */
        public long getTime() {
            return time;
        }

        /**
         * The order must match the placeholders in WHERE_KEY and the columns that insertOrUpdate
         * fills.
         */
        private String[] key() {
            return new String[]{filePath, analyzerName, analyzerVersion, analyzerExtra};
        }
    }

    public static class Statuses {
        private static final String WHERE_KEY = "file_path = ? AND analyzer_name = ? AND analyzer_version = ? AND analyzer_extra = ?";

        /** Fills the stored state and time into the status; false when none is stored. */
        public static boolean query(Context context, Status status) {
            // Only the first matching row is read.
            try (Cursor cursor = MediaDescriptorDatabase.getDatabase(context).query("status", new String[]{"state", "time"}, WHERE_KEY, status.key(), null, null, null)) {
                if (!cursor.moveToFirst()) {
                    return false;
                }
                status.state = cursor.getInt(0);
                status.time = cursor.getLong(1);
                return true;
            }
        }

        public static void insertOrUpdate(Context context, Status status) {
            // The time is stamped on the Status object as well as the row, replacing any earlier
            // value.
            status.time = System.currentTimeMillis();
            ContentValues values = new ContentValues();
            String[] key = status.key();
            values.put("file_path", key[0]);
            values.put("analyzer_name", key[1]);
            values.put("analyzer_version", key[2]);
            values.put("analyzer_extra", key[3]);
            values.put("state", status.state);
            values.put("time", status.time);
            // CONFLICT_REPLACE deletes a row that clashes on a unique constraint before inserting.
            // A second call therefore updates the row, rather than adding one, only if the table's
            // schema keys on these four columns.
            MediaDescriptorDatabase.getDatabase(context).insertWithOnConflict("status", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }

        /**
         * After the process died mid-scan, the files it was scanning count as done, so a file that
         * kills the scanner is not retried forever.
         */
        public static void updateOnProgressToCompleted(Context context) {
            ContentValues values = new ContentValues();
            values.put("state", STATE_COMPLETED);
            // Touches every file and every analyzer. It must run before new scans start, or files
            // being scanned at that moment would also be marked completed.
            MediaDescriptorDatabase.getDatabase(context).update("status", values, "state = ?", new String[]{String.valueOf(STATE_ON_PROGRESS)});
        }
    }
}
