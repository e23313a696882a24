/*
 * Keeps one SQLiteOpenHelper in a static field and exposes static groups, Collections, Medias,
 * PhotoBooks and Pages, that turn rows of four tables into plain objects and back. Enums are
 * stored by name, and lists, rectangles and other small objects as Gson JSON; the helper methods
 * keep a null value as SQL NULL in both directions. Collections read back are
 * CollectionWithIxriTra objects carrying their photo paths and, on request, their books, so their
 * Editor can write single fields to the same row. Tables are linked only by the id strings their
 * rows carry.
 */
package com.dranoto.v2.collection;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.v3.collection.CollectionEngine;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * SQLite store of the photo collections found by the collection engines, the photos of each
 * collection, the photo books (IxriTra) made from a collection and the elements of their pages.
 */
public class CollectionMediaDescriptorDatabase extends SQLiteOpenHelper {

    /**
     * The file the helper opens inside the app's database directory.
     */
    private static final String DATABASE_NAME = "collection_media_descriptor.db";
    /**
     * Raising this runs onUpgrade, which as written leaves the tables unchanged.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String T_COLLECTION = "collection";
    private static final String T_COLLECTION_MEDIA = "collection_media";
    private static final String T_PHOTO_BOOK = "photo_book";
    private static final String T_PAGE = "page";

    /**
     * One Gson serves all JSON columns; a Gson instance can be shared between threads.
     */
    private static final Gson GSON = new Gson();
    /**
     * The cached helper; db() replaces it when a call arrives with a different application
     * context.
     */
    private static CollectionMediaDescriptorDatabase instance;

    /**
     * The context the helper was built with; db() compares it by identity to decide whether to
     * reuse the helper.
     */
    private final Context appContext;

    /**
     * Private so that every access goes through db(), which caches one helper.
     */
    private CollectionMediaDescriptorDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        appContext = context;
    }

    /**
     * Synchronized so concurrent first calls build only one helper. It takes the application
     * context when there is one and otherwise the given context. Every call returns
     * getWritableDatabase, which creates the file and runs onCreate the first time and afterwards
     * hands back the same open database.
     */
    private static synchronized SQLiteDatabase db(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.appContext != app) {
            instance = new CollectionMediaDescriptorDatabase(app);
        }
        return instance.getWritableDatabase();
    }

    /**
     * Runs once, when the database file is first created; it builds all four tables.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Collection rows, keyed by their UUID string; sub_collection_id_list holds a JSON array
        // and hidden holds 0 or 1.
        db.execSQL("CREATE TABLE " + T_COLLECTION + " (collection_id TEXT PRIMARY KEY, event_type TEXT, event_start_time INTEGER,"
                + " event_end_time INTEGER, title TEXT, title_type TEXT, subtitle TEXT, cover_photo TEXT, number_of_photos INTEGER,"
                + " selected_photo_count INTEGER, sub_collection_id_list TEXT, current_status TEXT, current_progress REAL, hidden INTEGER)");
        // The photos of each collection. The UNIQUE pair makes a repeated path in the same
        // collection a conflict, which Medias.insert ignores. With no declared key, rowid gives
        // the insertion order used when reading.
        db.execSQL("CREATE TABLE " + T_COLLECTION_MEDIA + " (collection_id TEXT, file_path TEXT, UNIQUE(collection_id, file_path))");
        // Photo books keyed by ixritra_id, so a REPLACE insert with an existing id overwrites that
        // whole row.
        db.execSQL("CREATE TABLE " + T_PHOTO_BOOK + " (ixritra_id TEXT PRIMARY KEY, source_collection_id TEXT, product_id TEXT,"
                + " cover_template TEXT, title TEXT, subtitle TEXT, font TEXT, user_edit_status TEXT, number_of_pages INTEGER,"
                + " book_all_page_background TEXT, selected_photo_count INTEGER, ixritra_parameters TEXT)");
        // Page elements with an autoincrement id, which Pages.insertOrUpdate stores back into the
        // Page object.
        db.execSQL("CREATE TABLE " + T_PAGE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, ixritra_id TEXT, page_index INTEGER, spread INTEGER,"
                + " page_type TEXT, file_path TEXT, filter TEXT, rotate TEXT, flip TEXT, source_rect TEXT, prefer_rect TEXT, layout_rect TEXT,"
                + " page_background TEXT, enable INTEGER, text TEXT, text_color INTEGER, page_element_extra TEXT)");
    }

    /**
     * Empty, so a version change keeps the existing tables and columns as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Reads a column by name and turns SQL NULL into a Java null rather than a string.
     */
    private static String str(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        return c.isNull(i) ? null : c.getString(i);
    }

    /**
     * Returns a boxed Long so NULL stays null. Callers that assign the result to a primitive, such
     * as the event times and selected_photo_count, rely on those columns never being NULL, which
     * Collections.insertOrUpdate keeps by always writing primitive values.
     */
    private static Long lng(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        return c.isNull(i) ? null : c.getLong(i);
    }

    /**
     * null stays null; a stored name that no longer matches a constant makes Enum.valueOf throw
     * IllegalArgumentException.
     */
    private static <E extends Enum<E>> E enumOf(Class<E> type, String name) {
        return name == null ? null : Enum.valueOf(type, name);
    }

    /**
     * Stores the constant's name, so renaming a constant leaves existing rows that enumOf cannot
     * read back.
     */
    private static String nameOf(Enum<?> e) {
        return e == null ? null : e.name();
    }

    /**
     * A NULL column gives a null object rather than a call into Gson.
     */
    private static <T> T fromJson(String json, Class<T> type) {
        return json == null ? null : GSON.fromJson(json, type);
    }

    /**
     * The check keeps a null object as SQL NULL instead of Gson's text "null".
     */
    private static String toJson(Object o) {
        return o == null ? null : GSON.toJson(o);
    }

    // ---------------------------------------------------------------- collections

    /** Status of a collection as the collection list shows it. */
    public enum CollectionStatus {NEW, COMPLETED, REJECTED, ON_PROGRESS, STOPPED}

    /** One collection: an event of photos with its time range, title, subtitle and cover. */
    public static class Collection {
        /**
         * UUID string made by createNewCollection or read from the row; every write in this file
         * finds the row by it.
         */
        private String collectionId;
        private String eventType;
        /**
         * Both times stay -1 until set.
         */
        private long eventStartTime = -1;
        private long eventEndTime = -1;
        private String title;
        private String titleType;
        private String subtitle;
        private String coverPhoto;
        /**
         * Boxed so an unknown count is stored as NULL; getNumberOfPhotos reads null as 0.
         */
        private Long numberOfPhotos;
        /**
         * Set through Editor.updateAnalysis; insertOrUpdate writes it only when it inserts a new
         * row.
         */
        private int selectedPhotoCount;
        /**
         * Ids of collections merged in by group, stored as a JSON array such as ["a","b"].
         */
        private List<String> subCollectionIdList = new ArrayList<>();
        /**
         * NEW is also used when the stored status is NULL.
         */
        private CollectionStatus currentStatus = CollectionStatus.NEW;
        /**
         * Progress in percent, written together with the status by Editor.updateAnalysis.
         */
        private double currentProgress;
        /**
         * Filled from collection_media when read; insertOrUpdate does not write it, Medias.insert
         * does.
         */
        private List<Media> mediaList = new ArrayList<>();
        /**
         * Written only by Editor.updateHidden; insertOrUpdate never puts this column.
         */
        private boolean hidden;

        public String getCollectionId() {
            return collectionId;
        }

        public String getEventType() {
            return eventType;
        }

        public long getEventStartTime() {
            return eventStartTime;
        }

        public void setEventStartTime(long eventStartTime) {
            this.eventStartTime = eventStartTime;
        }

        public long getEventEndTime() {
            return eventEndTime;
        }

        public void setEventEndTime(long eventEndTime) {
            this.eventEndTime = eventEndTime;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setTitleType(String titleType) {
            this.titleType = titleType;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public void setSubtitle(String subtitle) {
            this.subtitle = subtitle;
        }

        public String getCoverPhoto() {
            return coverPhoto;
        }

        public void setCoverPhoto(String coverPhoto) {
            this.coverPhoto = coverPhoto;
        }

        /**
         * null gives 0; the Long is cut to an int.
         */
        public int getNumberOfPhotos() {
            return numberOfPhotos == null ? 0 : numberOfPhotos.intValue();
        }

        public void setNumberOfPhotos(Long numberOfPhotos) {
            this.numberOfPhotos = numberOfPhotos;
        }

        public int getSelectedPhotoCount() {
            return selectedPhotoCount;
        }

        public List<String> getSubCollectionIdList() {
            return subCollectionIdList;
        }

        public CollectionStatus getCurrentStatus() {
            return currentStatus;
        }

        public double getCurrentProgress() {
            return currentProgress;
        }

        public List<Media> getMediaList() {
            return mediaList;
        }

        /** A hidden collection is listed only among the hidden stories. */
        public boolean isHidden() {
            return hidden;
        }

        public void setHidden(boolean hidden) {
            this.hidden = hidden;
        }

        @Override
        public String toString() {
            return "Collection{" + collectionId + ", " + eventType + ", " + eventStartTime + " - " + eventEndTime
                    + ", title=" + title + ", photos=" + numberOfPhotos + "}";
        }
    }

    /** A collection together with the photo books made from it. */
    public static class CollectionWithIxriTra extends Collection {
        /**
         * Filled only when the collection is read with books requested; otherwise it stays empty.
         */
        private List<IxriTra> ixriTraList = new ArrayList<>();

        public List<IxriTra> getIxriTraList() {
            return ixriTraList;
        }

        /** The book made from this collection for the given product, or null. */
        public IxriTra getSavedIxriTra(int productId) {
            // The product id is compared as its decimal text, so 12 matches "12" but not "012";
            // the first match in query order wins.
            for (IxriTra ixriTra : ixriTraList) {
                if (String.valueOf(productId).equals(ixriTra.getProductId())) {
                    return ixriTra;
                }
            }
            return null;
        }

        /**
         * Each call gives a new Editor tied to this collection object.
         */
        public Editor editor() {
            return new Editor();
        }

        /** Writes single changes of this collection through to the database. */
        public class Editor {
            /**
             * Each Editor method sets the field in memory first and then updates only its own
             * column in the row with this id. When no such row exists the update changes nothing,
             * and only the object holds the new value.
             */
            public void updateTitle(Context context, String title) {
                setTitle(title);
                ContentValues values = new ContentValues();
                values.put("title", title);
                db(context).update(T_COLLECTION, values, "collection_id = ?", new String[]{getCollectionId()});
            }

            /**
             * Stored as 1 or 0, matching the != 0 test used when reading.
             */
            public void updateHidden(Context context, boolean hidden) {
                setHidden(hidden);
                ContentValues values = new ContentValues();
                values.put("hidden", hidden ? 1 : 0);
                db(context).update(T_COLLECTION, values, "collection_id = ?", new String[]{getCollectionId()});
            }

            /** Stores the state of the analysis of the photos: its status, its progress (percent) and how many photos it selected (0 until it ends). */
            public void updateAnalysis(Context context, CollectionStatus status, double progress, int selectedPhotoCount) {
                // The outer object is taken as a Collection because its private fields are
                // reachable only through a reference of that type, not through the subclass.
                Collection collection = CollectionWithIxriTra.this;
                collection.currentStatus = status;
                collection.currentProgress = progress;
                collection.selectedPhotoCount = selectedPhotoCount;
                ContentValues values = new ContentValues();
                // status must not be null: name() is called on it directly.
                values.put("current_status", status.name());
                values.put("current_progress", progress);
                values.put("selected_photo_count", selectedPhotoCount);
                db(context).update(T_COLLECTION, values, "collection_id = ?", new String[]{getCollectionId()});
            }
        }
    }

    /** One photo of a collection. */
    public static class Media {
        /**
         * The owning collection's id, half of the UNIQUE pair in collection_media.
         */
        private final String collectionId;
        private final String filePath;

        public Media(String collectionId, String filePath) {
            this.collectionId = collectionId;
            this.filePath = filePath;
        }

        public String getFilePath() {
            return filePath;
        }

        /** The photo's stored descriptor, or a new one made from the file. */
        public MediaDescriptorDatabase.Media getMedia(Context context) {
            // Looks the descriptor up by file path first and builds one from the file only when
            // the lookup finds none.
            MediaDescriptorDatabase.Media media = MediaDescriptorDatabase.Medias.query(context, filePath);
            return media != null ? media : MediaDescriptorDatabase.Media.createFromFile(filePath);
        }
    }

    /**
     * Static reads and writes of collection rows, their photo lists and, on request, their books.
     */
    public static class Collections {

        /** A new collection with a fresh id; it is not saved. */
        public static Collection createNewCollection(Context context, long startTimeMs, long endTimeMs, String type) {
            // The id is a random UUID, so two calls with the same times and type still give two
            // distinct collections; status starts as NEW, with no photos.
            Collection collection = new Collection();
            collection.collectionId = UUID.randomUUID().toString();
            collection.eventStartTime = startTimeMs;
            collection.eventEndTime = endTimeMs;
            collection.eventType = type;
            return collection;
        }

        /** Inserts the collection or updates the stored one with the same id. Its photos are not written. */
        public static void insertOrUpdate(Context context, Collection collection) {
            // Builds every column but hidden. An update is tried first without the analysis
            // columns, and only when it matches no row is the full set inserted.
            ContentValues values = new ContentValues();
            values.put("collection_id", collection.collectionId);
            values.put("event_type", collection.eventType);
            values.put("event_start_time", collection.eventStartTime);
            values.put("event_end_time", collection.eventEndTime);
            values.put("title", collection.title);
            values.put("title_type", collection.titleType);
            values.put("subtitle", collection.subtitle);
            values.put("cover_photo", collection.coverPhoto);
            // A null count is written as NULL.
            values.put("number_of_photos", collection.numberOfPhotos);
            values.put("selected_photo_count", collection.selectedPhotoCount);
            values.put("sub_collection_id_list", toJson(collection.subCollectionIdList));
            values.put("current_status", nameOf(collection.currentStatus));
            values.put("current_progress", collection.currentProgress);
            // A stored collection keeps the state of its analysis and its hidden flag, which only its Editor writes.
            ContentValues stored = new ContentValues(values);
            stored.remove("selected_photo_count");
            stored.remove("current_status");
            stored.remove("current_progress");
            // update returns the number of changed rows; 0 means no row has this id, so the row is
            // inserted with the analysis columns included.
            if (db(context).update(T_COLLECTION, stored, "collection_id = ?", new String[]{collection.collectionId}) == 0) {
                db(context).insert(T_COLLECTION, null, values);
            }
        }

        /** Deletes the collection and its photo list. */
        public static void delete(Context context, String collectionId) {
            // The photo rows go first, then the collection row; books and page elements made from
            // the collection stay in their tables.
            SQLiteDatabase db = db(context);
            db.delete(T_COLLECTION_MEDIA, "collection_id = ?", new String[]{collectionId});
            db.delete(T_COLLECTION, "collection_id = ?", new String[]{collectionId});
        }

        /**
         * Makes one collection of several: the first keeps its id, takes the others' photos and keeps their ids as its
         * sub-collections. The others stay stored as they are, so the collection engine finds them again on its next run.
         */
        public static void group(Context context, List<String> collectionIds) {
            // collectionIds must hold at least one id, and each must name a stored collection,
            // since query returns null for an unknown id. Books are not loaded. Example: ids A
            // with 3 photos and B with 2 photos leave A with 5 photos, B's paths re-filed under
            // A's id, and ["B"] added to A's sub-collections.
            Collection first = query(context, collectionIds.get(0), false);
            for (String collectionId : collectionIds.subList(1, collectionIds.size())) {
                for (Media media : query(context, collectionId, false).getMediaList()) {
                    // Each photo is re-filed under the first collection's id, so Medias.insert
                    // adds it there rather than to its old collection.
                    first.mediaList.add(new Media(first.collectionId, media.filePath));
                }
                first.subCollectionIdList.add(collectionId);
            }
            // The count is taken from the merged list in memory.
            first.numberOfPhotos = (long) first.mediaList.size();
            // insertOrUpdate leaves the analysis columns of the stored row alone, so the reset of
            // the status, progress and selected count has to come afterwards through the Editor.
            insertOrUpdate(context, first);
            // Photos the first collection already had hit the UNIQUE pair and are skipped.
            Medias.insert(context, first.mediaList);
            // With new photos it is analysed again on its next open.
            ((CollectionWithIxriTra) first).editor().updateAnalysis(context, CollectionStatus.NEW, 0, 0);
        }

        /** Stored collections of the type whose time range overlaps the given one. */
        public static List<Collection> queryForDuplicate(Context context, long startTimeMs, long endTimeMs, String type) {
            // Two ranges overlap when the stored start is at or before the new end and the stored
            // end is at or after the new start, ends included. For a query from 15 to 30, a stored
            // 10 to 20 and a stored 30 to 40 both match, while 31 to 40 does not. The times are
            // bound as text and compared as numbers because of the INTEGER columns' affinity.
            return queryCollections(context, "event_type = ? AND event_start_time <= ? AND event_end_time >= ?",
                    new String[]{type, "" + endTimeMs, "" + startTimeMs}, "event_start_time DESC", false);
        }

        /**
         * Books are not loaded; the order is by start time only.
         */
        public static List<Collection> queryAllCollectionByEventType(Context context, String type, boolean newestFirst) {
            return queryCollections(context, "event_type = ?", new String[]{type},
                    "event_start_time " + (newestFirst ? "DESC" : "ASC"), false);
        }

        /** Every collection, newest first, each with its photos and books. */
        public static List<Collection> queryAll(Context context) {
            // Passing null selection and arguments reads every row.
            return queryCollections(context, null, null, "event_start_time DESC", true);
        }

        /**
         * Returns null when no row has the id. The cast holds because queryCollections builds
         * every row as CollectionWithIxriTra.
         */
        public static CollectionWithIxriTra query(Context context, String collectionId, boolean withIxriTra) {
            List<Collection> list = queryCollections(context, "collection_id = ?", new String[]{collectionId}, null, withIxriTra);
            return list.isEmpty() ? null : (CollectionWithIxriTra) list.get(0);
        }

        /**
         * One entry per stored collection, with no ORDER BY, so the order is whatever SQLite
         * returns; a NULL start time gives a null entry.
         */
        public static List<Long> getAllCollectionStartTimeList(Context context) {
            List<Long> list = new ArrayList<>();
            try (Cursor c = db(context).query(T_COLLECTION, new String[]{"event_start_time"}, null, null, null, null, null)) {
                while (c.moveToNext()) {
                    list.add(lng(c, "event_start_time"));
                }
            }
            return list;
        }

        /**
         * Works in two passes: it first reads all matching collection rows into objects and closes
         * that cursor, then for each collection reads its photo paths and, when asked, its books.
         * selection and args follow the SQLiteDatabase.query conventions, and orderBy null leaves
         * the order to SQLite.
         */
        private static List<Collection> queryCollections(Context context, String selection, String[] args, String orderBy, boolean withIxriTra) {
            List<Collection> list = new ArrayList<>();
            SQLiteDatabase db = db(context);
            try (Cursor c = db.query(T_COLLECTION, null, selection, args, null, null, orderBy)) {
                while (c.moveToNext()) {
                    // Every row is built as the subclass so callers can cast and reach the Editor.
                    Collection collection = new CollectionWithIxriTra();
                    collection.collectionId = str(c, "collection_id");
                    collection.eventType = str(c, "event_type");
                    collection.eventStartTime = lng(c, "event_start_time");
                    collection.eventEndTime = lng(c, "event_end_time");
                    collection.title = str(c, "title");
                    collection.titleType = str(c, "title_type");
                    collection.subtitle = str(c, "subtitle");
                    collection.coverPhoto = str(c, "cover_photo");
                    collection.numberOfPhotos = lng(c, "number_of_photos");
                    // Unboxed directly, so this column must not be NULL; rows written by
                    // insertOrUpdate always have it.
                    collection.selectedPhotoCount = lng(c, "selected_photo_count").intValue();
                    // Gson returns null for a null JSON string, which the next line turns into an
                    // empty list.
                    List<String> subIds = GSON.fromJson(str(c, "sub_collection_id_list"), new TypeToken<List<String>>() {
                    }.getType());
                    collection.subCollectionIdList = subIds != null ? subIds : new ArrayList<>();
                    CollectionStatus status = enumOf(CollectionStatus.class, str(c, "current_status"));
                    collection.currentStatus = status != null ? status : CollectionStatus.NEW;
                    // Read directly; a NULL column comes back as 0.
                    collection.currentProgress = c.getDouble(c.getColumnIndex("current_progress"));
                    collection.hidden = c.getInt(c.getColumnIndex("hidden")) != 0;
                    list.add(collection);
                }
            }
            for (Collection collection : list) {
                try (Cursor c = db.query(T_COLLECTION_MEDIA, new String[]{"file_path"}, "collection_id = ?",
                        new String[]{collection.collectionId}, null, null, "rowid")) {
                    while (c.moveToNext()) {
                        collection.mediaList.add(new Media(collection.collectionId, c.getString(0)));
                    }
                }
                // Without books requested the list keeps its empty default.
                if (withIxriTra) {
                    ((CollectionWithIxriTra) collection).ixriTraList = PhotoBooks.queryBySourceCollection(context, collection.collectionId);
                }
            }
            return list;
        }
    }

    /**
     * Static writes to the collection_media table.
     */
    public static class Medias {
        /** Adds the photos; a photo already in its collection is left as it is. */
        public static void insert(Context context, List<Media> mediaList) {
            SQLiteDatabase db = db(context);
            // One transaction, so all rows are committed together; an exception before
            // setTransactionSuccessful rolls back every insert of the call.
            db.beginTransaction();
            try {
                for (Media media : mediaList) {
                    ContentValues values = new ContentValues();
                    values.put("collection_id", media.collectionId);
                    values.put("file_path", media.filePath);
                    // With the UNIQUE pair, inserting (A, x) twice keeps one row and the second
                    // insert returns without error.
                    db.insertWithOnConflict(T_COLLECTION_MEDIA, null, values, SQLiteDatabase.CONFLICT_IGNORE);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    // ---------------------------------------------------------------- photo books

    public enum UserEditStatus {NONE, SAVED}

    /**
     * Stored by name, for a whole book in book_all_page_background and for a page element in
     * page_background.
     */
    public enum ColorOption {AUTO, COLOR, THEME}

    /** Shape of a photo book: the aspect ratios of its cover and of one page. */
    public static class IxriTraParameters {
        /**
         * Both ratios default to 1 until set; the pair is stored as one JSON column of the book.
         */
        private float coverAspectRatio = 1f;
        private float pageAspectRatio = 1f;

        public void setCoverAspectRatio(float coverAspectRatio) {
            this.coverAspectRatio = coverAspectRatio;
        }

        public float getPageAspectRatio() {
            return pageAspectRatio;
        }

        public void setPageAspectRatio(float pageAspectRatio) {
            this.pageAspectRatio = pageAspectRatio;
        }

        /** The collection engine's title adapter; one that only gives the default title translates nothing. */
        public interface TitleAdapter extends CollectionEngine.CollectionEngineParameters.TitleAdapter {
            /**
             * Gives null for every key.
             */
            @Override
            default String getTranslatedTitle(Context context, String key) {
                return null;
            }
        }
    }

    /** A photo book made from a collection for one product. */
    public static class IxriTra {
        /**
         * null until PhotoBooks.insertOrUpdate assigns a UUID.
         */
        private String ixriTraId;
        private String sourceCollectionId;
        /**
         * Kept as text; getSavedIxriTra matches it against an int written in decimal.
         */
        private String productId;
        private String coverTemplate;
        private String title;
        private String subtitle;
        private String font;
        private UserEditStatus userEditStatus;
        /**
         * Boxed so an unset value is stored and read back as NULL.
         */
        private Long numberOfPages;
        private ColorOption bookAllPageBackground;
        private Integer selectedPhotoCount;
        /**
         * Stored as Gson JSON in ixritra_parameters and rebuilt with fromJson.
         */
        private IxriTraParameters ixriTraParameters;

        public String getIxriTraId() {
            return ixriTraId;
        }

        public void setIxriTraId(String ixriTraId) {
            this.ixriTraId = ixriTraId;
        }

        public String getSourceCollectionId() {
            return sourceCollectionId;
        }

        public void setSourceCollectionId(String sourceCollectionId) {
            this.sourceCollectionId = sourceCollectionId;
        }

        public String getProductId() {
            return productId;
        }

        public void setProductId(String productId) {
            this.productId = productId;
        }

        public String getCoverTemplate() {
            return coverTemplate;
        }

        public void setCoverTemplate(String coverTemplate) {
            this.coverTemplate = coverTemplate;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public void setSubtitle(String subtitle) {
            this.subtitle = subtitle;
        }

        public String getFont() {
            return font;
        }

        public void setFont(String font) {
            this.font = font;
        }

        public UserEditStatus getUserEditStatus() {
            return userEditStatus;
        }

        public void setUserEditStatus(UserEditStatus userEditStatus) {
            this.userEditStatus = userEditStatus;
        }

        public Long getNumberOfPages() {
            return numberOfPages;
        }

        public void setNumberOfPages(Long numberOfPages) {
            this.numberOfPages = numberOfPages;
        }

        public ColorOption getBookAllPageBackground() {
            return bookAllPageBackground;
        }

        public void setBookAllPageBackground(ColorOption bookAllPageBackground) {
            this.bookAllPageBackground = bookAllPageBackground;
        }

        public Integer getSelectedPhotoCount() {
            return selectedPhotoCount;
        }

        public void setSelectedPhotoCount(Integer selectedPhotoCount) {
            this.selectedPhotoCount = selectedPhotoCount;
        }

        public IxriTraParameters getIxriTraParameters() {
            return ixriTraParameters;
        }

        public void setIxriTraParameters(IxriTraParameters ixriTraParameters) {
            this.ixriTraParameters = ixriTraParameters;
        }

        /** The photo of the book's cover page with the given index, or null. */
        public String getBookCoverPhoto(Context context, int index) {
            // Finds the COVER element stored with that page index; when several match, the one
            // with the lowest id wins.
            Page page = Pages.queryCoverPage(context, ixriTraId, index);
            return page != null ? page.getFilePath() : null;
        }
    }

    /**
     * Static reads and writes of photo book rows.
     */
    public static class PhotoBooks {

        /**
         * Returns null when no book has the id.
         */
        public static IxriTra query(Context context, String ixriTraId) {
            List<IxriTra> list = queryBooks(context, "ixritra_id = ?", new String[]{ixriTraId});
            return list.isEmpty() ? null : list.get(0);
        }

        /**
         * Package-private; queryCollections uses it to attach a collection's books.
         */
        static List<IxriTra> queryBySourceCollection(Context context, String collectionId) {
            return queryBooks(context, "source_collection_id = ?", new String[]{collectionId});
        }

        /** Saves the book; a book without an id gets a new one. */
        public static void insertOrUpdate(Context context, IxriTra ixriTra) {
            // The new id is written into the object, so the caller holds it after the save.
            if (ixriTra.ixriTraId == null) {
                ixriTra.ixriTraId = UUID.randomUUID().toString();
            }
            ContentValues values = new ContentValues();
            values.put("ixritra_id", ixriTra.ixriTraId);
            values.put("source_collection_id", ixriTra.sourceCollectionId);
            values.put("product_id", ixriTra.productId);
            values.put("cover_template", ixriTra.coverTemplate);
            values.put("title", ixriTra.title);
            values.put("subtitle", ixriTra.subtitle);
            values.put("font", ixriTra.font);
            values.put("user_edit_status", nameOf(ixriTra.userEditStatus));
            values.put("number_of_pages", ixriTra.numberOfPages);
            values.put("book_all_page_background", nameOf(ixriTra.bookAllPageBackground));
            values.put("selected_photo_count", ixriTra.selectedPhotoCount);
            values.put("ixritra_parameters", toJson(ixriTra.ixriTraParameters));
            // CONFLICT_REPLACE deletes a row with the same id and inserts this one in its place,
            // so every column is overwritten, including with nulls.
            db(context).insertWithOnConflict(T_PHOTO_BOOK, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }

        /**
         * No ORDER BY, so books come back in whatever order SQLite returns.
         */
        private static List<IxriTra> queryBooks(Context context, String selection, String[] args) {
            List<IxriTra> list = new ArrayList<>();
            try (Cursor c = db(context).query(T_PHOTO_BOOK, null, selection, args, null, null, null)) {
                while (c.moveToNext()) {
                    IxriTra ixriTra = new IxriTra();
                    ixriTra.ixriTraId = str(c, "ixritra_id");
                    ixriTra.sourceCollectionId = str(c, "source_collection_id");
                    ixriTra.productId = str(c, "product_id");
                    ixriTra.coverTemplate = str(c, "cover_template");
                    ixriTra.title = str(c, "title");
                    ixriTra.subtitle = str(c, "subtitle");
                    ixriTra.font = str(c, "font");
                    ixriTra.userEditStatus = enumOf(UserEditStatus.class, str(c, "user_edit_status"));
                    ixriTra.numberOfPages = lng(c, "number_of_pages");
                    ixriTra.bookAllPageBackground = enumOf(ColorOption.class, str(c, "book_all_page_background"));
                    Long selected = lng(c, "selected_photo_count");
                    // The stored Long becomes an Integer, with NULL kept as null.
                    ixriTra.selectedPhotoCount = selected == null ? null : selected.intValue();
                    ixriTra.ixriTraParameters = fromJson(str(c, "ixritra_parameters"), IxriTraParameters.class);
                    list.add(ixriTra);
                }
            }
            return list;
        }
    }

    // ---------------------------------------------------------------- pages

    /** What a page element holds: a book photo, a template picture, a caption or a cover photo. */
    public enum PageType {BOOK, IMAGE, CAPTION, COVER}

    /** Template details of a page element: the template asset it fills and its hint text. */
    public static class PageElementExtra {
        /**
         * Written and read only as part of the page_element_extra JSON.
         */
        private String assetId;
        private String hintText;

        public void setAssetId(String assetId) {
            this.assetId = assetId;
        }

        public String getHintText() {
            return hintText;
        }

        public void setHintText(String hintText) {
            this.hintText = hintText;
        }
    }

    /** One element of a book page; id 0 is an element not saved yet. */
    public static class Page {
        /**
         * The autoincrement row id; Pages.insertOrUpdate writes it back after an insert.
         */
        private long id;
        private String ixriTraId;
        /**
         * Boxed, like spread, so a missing value is stored as NULL.
         */
        private Long pageIndex;
        private Long spread;
        private PageType pageType;
        private String filePath;
        private String filter;
        private String rotate;
        private String flip;
        /**
         * The three rectangles are each stored as a Gson JSON object of four floats.
         */
        private Rect sourceRect;
        private Rect preferRect;
        private Rect layoutRect;
        private ColorOption pageBackground;
        /**
         * Stored as 1 or 0 and read back with != 0.
         */
        private boolean enable;
        private String text;
        /**
         * Boxed so no colour is stored as NULL; updateBookPages sets it for every caption of a
         * book.
         */
        private Integer textColor;
        private PageElementExtra pageElementExtra;

        /** A rectangle in fractions (0..1) of a photo or a page. */
        public static class Rect {
            private float left;
            private float top;
            private float right;
            private float bottom;

            public float getLeft() {
                return left;
            }

            /**
             * Each setter returns the same Rect, so calls chain, e.g. new
             * Rect().setLeft(0f).setTop(0f).setRight(1f).setBottom(1f).
             */
            public Rect setLeft(float left) {
                this.left = left;
                return this;
            }

            public float getTop() {
                return top;
            }

            public Rect setTop(float top) {
                this.top = top;
                return this;
            }

            public float getRight() {
                return right;
            }

            public Rect setRight(float right) {
                this.right = right;
                return this;
            }

            public float getBottom() {
                return bottom;
            }

            public Rect setBottom(float bottom) {
                this.bottom = bottom;
                return this;
            }
        }

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public String getIxriTraId() {
            return ixriTraId;
        }

        public void setIxriTraId(String ixriTraId) {
            this.ixriTraId = ixriTraId;
        }

        public void setPageIndex(Long pageIndex) {
            this.pageIndex = pageIndex;
        }

        public void setSpread(Long spread) {
            this.spread = spread;
        }

        public PageType getPageType() {
            return pageType;
        }

        public void setPageType(PageType pageType) {
            this.pageType = pageType;
        }

        public String getFilePath() {
            return filePath;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        public String getFilter() {
            return filter;
        }

        public void setFilter(String filter) {
            this.filter = filter;
        }

        public String getRotate() {
            return rotate;
        }

        public void setRotate(String rotate) {
            this.rotate = rotate;
        }

        public String getFlip() {
            return flip;
        }

        public void setFlip(String flip) {
            this.flip = flip;
        }

        public Rect getSourceRect() {
            return sourceRect;
        }

        public void setSourceRect(Rect sourceRect) {
            this.sourceRect = sourceRect;
        }

        public Rect getPreferRect() {
            return preferRect;
        }

        public void setPreferRect(Rect preferRect) {
            this.preferRect = preferRect;
        }

        public Rect getLayoutRect() {
            return layoutRect;
        }

        public void setLayoutRect(Rect layoutRect) {
            this.layoutRect = layoutRect;
        }

        public ColorOption getPageBackground() {
            return pageBackground;
        }

        public void setPageBackground(ColorOption pageBackground) {
            this.pageBackground = pageBackground;
        }

        public void setEnable(boolean enable) {
            this.enable = enable;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public Integer getTextColor() {
            return textColor;
        }

        public void setTextColor(Integer textColor) {
            this.textColor = textColor;
        }

        public PageElementExtra getPageElementExtra() {
            return pageElementExtra;
        }

        public void setPageElementExtra(PageElementExtra pageElementExtra) {
            this.pageElementExtra = pageElementExtra;
        }
    }

    /**
     * Static reads and writes of the page-element rows.
     */
    public static class Pages {

        /** Inserts a page with id 0 and writes its new id into it; otherwise updates the stored page. */
        public static void insertOrUpdate(Context context, Page page) {
            // Builds every column except id; the rectangles and extra go in as JSON and the enums
            // by name.
            ContentValues values = new ContentValues();
            values.put("ixritra_id", page.ixriTraId);
            values.put("page_index", page.pageIndex);
            values.put("spread", page.spread);
            values.put("page_type", nameOf(page.pageType));
            values.put("file_path", page.filePath);
            values.put("filter", page.filter);
            values.put("rotate", page.rotate);
            values.put("flip", page.flip);
            values.put("source_rect", toJson(page.sourceRect));
            values.put("prefer_rect", toJson(page.preferRect));
            values.put("layout_rect", toJson(page.layoutRect));
            values.put("page_background", nameOf(page.pageBackground));
            values.put("enable", page.enable ? 1 : 0);
            values.put("text", page.text);
            values.put("text_color", page.textColor);
            values.put("page_element_extra", toJson(page.pageElementExtra));
            SQLiteDatabase db = db(context);
            // For id 0 no update is tried and the page is inserted. For a non-zero id whose row is
            // gone the update changes 0 rows, so it is inserted under that same id: a page with id
            // 7 whose row was deleted comes back as row 7. insert returns -1 on failure, and that
            // value then lands in page.id.
            if (page.id == 0 || db.update(T_PAGE, values, "id = ?", new String[]{"" + page.id}) == 0) {
                if (page.id != 0) {
                    values.put("id", page.id);
                }
                page.id = db.insert(T_PAGE, null, values);
            }
        }

        /** The book's page elements on the given page indexes, in the order they were stored. */
        public static List<Page> queryAll(Context context, String ixriTraId, int[] pageIndexes) {
            // Elements are grouped by the order of the given indexes and by id within each index,
            // so indexes {2, 0} give page 2's elements before page 0's.
            List<Page> list = new ArrayList<>();
            for (int pageIndex : pageIndexes) {
                list.addAll(queryPages(context, "ixritra_id = ? AND page_index = ?", new String[]{ixriTraId, "" + pageIndex}));
            }
            return list;
        }

        /**
         * Several matches return the one with the lowest id; none gives null.
         */
        public static Page queryCoverPage(Context context, String ixriTraId, int index) {
            List<Page> list = queryPages(context, "ixritra_id = ? AND page_type = ? AND page_index = ?",
                    new String[]{ixriTraId, PageType.COVER.name(), "" + index});
            return list.isEmpty() ? null : list.get(0);
        }

        /** Gives the book's captions the text colour and, with clearBackgrounds, drops the backgrounds set on its pages. */
        public static void updateBookPages(Context context, String ixriTraId, int textColor, boolean clearBackgrounds) {
            ContentValues values = new ContentValues();
            values.put("text_color", textColor);
            // Only CAPTION elements of the book get the colour; other element types keep theirs.
            db(context).update(T_PAGE, values, "ixritra_id = ? AND page_type = ?", new String[]{ixriTraId, PageType.CAPTION.name()});
            if (clearBackgrounds) {
                values = new ContentValues();
                // putNull stores SQL NULL, which enumOf reads back as a null background.
                values.putNull("page_background");
                // This update covers every element of the book, not only captions.
                db(context).update(T_PAGE, values, "ixritra_id = ?", new String[]{ixriTraId});
            }
        }

        /**
         * An id with no row deletes nothing.
         */
        public static void delete(Context context, long id) {
            db(context).delete(T_PAGE, "id = ?", new String[]{"" + id});
        }

        /**
         * Ordered by id, which with autoincrement follows the order of insertion.
         */
        private static List<Page> queryPages(Context context, String selection, String[] args) {
            List<Page> list = new ArrayList<>();
            try (Cursor c = db(context).query(T_PAGE, null, selection, args, null, null, "id")) {
                while (c.moveToNext()) {
                    Page page = new Page();
                    // The primary key is never NULL, so it is read as a plain long.
                    page.id = c.getLong(c.getColumnIndex("id"));
                    page.ixriTraId = str(c, "ixritra_id");
                    page.pageIndex = lng(c, "page_index");
                    page.spread = lng(c, "spread");
                    page.pageType = enumOf(PageType.class, str(c, "page_type"));
                    page.filePath = str(c, "file_path");
                    page.filter = str(c, "filter");
                    page.rotate = str(c, "rotate");
                    page.flip = str(c, "flip");
                    page.sourceRect = fromJson(str(c, "source_rect"), Page.Rect.class);
                    page.preferRect = fromJson(str(c, "prefer_rect"), Page.Rect.class);
                    page.layoutRect = fromJson(str(c, "layout_rect"), Page.Rect.class);
                    page.pageBackground = enumOf(ColorOption.class, str(c, "page_background"));
                    // The column holds 1 or 0 as written by insertOrUpdate.
                    page.enable = c.getInt(c.getColumnIndex("enable")) != 0;
                    page.text = str(c, "text");
                    Long textColor = lng(c, "text_color");
                    page.textColor = textColor == null ? null : textColor.intValue();
                    page.pageElementExtra = fromJson(str(c, "page_element_extra"), PageElementExtra.class);
                    list.add(page);
                }
            }
            return list;
        }
    }
}
