/*
 * Scans the device's JPEG camera photos, groups them into collections through
 * MediaCollectionsEngine, and stores each collection with its photos, subtitle, title and cover in
 * CollectionMediaDescriptorDatabase. perform runs addMedias on its own thread. addMedias fills the
 * static MEDIA_ITEM_MAP and hands the kept items to createCollections, whose engine callback runs
 * prepareCollection for each collection found. prepareCollection removes or reuses overlapping
 * stored collections, builds the record with createCollection, writes it, and posts titling and
 * cover work to the one shared thread behind getHandler. The title comes from a reflectively
 * loaded title adapter, the location SDK, reverse geocoding or the photos' timestamps; event type,
 * manifest metadata and two static flags choose which.
 */
package com.dranoto.v3.collection;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.RectF;
import android.location.Address;
import android.location.Geocoder;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.common.io.ByteStreams;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.google.gson.Gson;
import com.dranoto.common.media.utils.MediaUtils;
import com.dranoto.location.LocationData;
import com.dranoto.location.LocationResponse;
import com.dranoto.location.LocationSDK;
import com.dranoto.ma.service.ScannerService;
import com.dranoto.ma.service.task.AccurateLabelScanner;
import com.dranoto.ma.service.task.ExifScanner;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.mediacollections.MediaCollectionsCallback;
import com.dranoto.mediacollections.MediaCollectionsEngine;
import com.dranoto.mediacollections.MediaCollectionsUtilities;
import com.dranoto.mediacollections.data.MediaCluster;
import com.dranoto.mediacollections.data.MediaCollection;
import com.dranoto.mediacollections.data.MediaItem;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.ixritra.IxriTraEngine;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Every member except perform is static, so MEDIA_ITEM_MAP, the location list, the shared handler
 * thread and the two feature flags are shared by all instances and by every scan in the process.
 */
public class CollectionEngine {
    public static final String KEY_FIRST_MEDIA_DATE_TIME = "key.first.media.date.time";
    public static final String KEY_LAST_MEDIA_DATE_TIME = "key.last.media.date.time";
    /**
     * Keys passed to the title adapter's getTranslatedTitle for the last-weekend and last-month
     * collections. When the adapter cannot be loaded or returns null for the key,
     * prepareCollection keeps its built-in English text.
     */
    public static final String TITLE_ID_LAST_WEEKEND = "title.id.last.weekend";
    public static final String TITLE_ID_LAST_MONTH = "title.id.last.month";
    private static String TAG = CollectionEngine.class.getName();
    private static final int SEGMENT_MAX = 1000;
    private static final boolean ENABLE_SEGMENT_PROCESS = true;
    /**
     * Shared by every scan in the process. It is filled only in addMedias, and everything else in
     * this class only reads it. Scans and title steps use it on different threads, so it is
     * synchronized.
     */
    private static final Map<String, MediaItem> MEDIA_ITEM_MAP = Collections.synchronizedMap(new HashMap<String, MediaItem>());

    /**
     * Runs one scan on a new background thread and returns at once. The callback's onProgress is
     * invoked on that background thread, not on the main thread. The titling and cover tasks that
     * prepareCollection posts run later on the separate getHandler thread, so they can still be
     * pending after the callback has received its final value.
     */
    public void perform(final Context context, final Callback callback) {
        // Each call gets its own thread. Two perform calls therefore scan at the same time, and
        // both write into the shared MEDIA_ITEM_MAP.
        final HandlerThread handlerThreadBackground = new HandlerThread("CollectionEngine" + hashCode());
        handlerThreadBackground.start();
        new Handler(handlerThreadBackground.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                long startTime = System.currentTimeMillis();
                Uri externalMediaStoreUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                // Only the external images table is queried, and only rows whose MIME type is
                // exactly image/jpeg are kept.
                addMedias(context, externalMediaStoreUri, new String[]{"image/jpeg"}, callback);
                Log.d(TAG, "run: TimeTaken=" + (System.currentTimeMillis() - startTime) + ", ThreadName: " + Thread.currentThread().getName());
                // quit drops any messages still queued on this private looper. Only the single
                // runnable above uses it, and that runnable has finished its work by this point.
                handlerThreadBackground.quit();
            }
        });

    }

    /**
     * Queries a MediaStore collection for images under the DCIM folder, newest date taken first,
     * and turns each accepted row into a MediaItem. It reports progress per row and passes the
     * accepted items to createCollections. Any Throwable, including one from the query, is printed
     * and swallowed, and onProgress(101) still follows. A null mimeTypeList accepts every MIME
     * type. readControlCallback must not be null, because it is called without a check.
     */
    public static void addMedias(Context context, Uri collection, String[] mimeTypeList, Callback readControlCallback) {
        Log.d(TAG, "addMedias: +");
        try {
            long startTime = System.currentTimeMillis();
            ArrayList<MediaItem> mediaItemArrayList = new ArrayList<>();
            // The selection matches the lower-cased DATA path against the lower-cased DCIM
            // directory name anywhere in the path. The date clause passes a row whose DATE_TAKEN
            // is above 0 or below Long.MAX_VALUE. A row with a null DATE_TAKEN fails both
            // comparisons under SQL null rules and is not returned.
            Cursor query = context.getContentResolver().query(collection,
                    new String[]{
                            MediaStore.Images.Media._ID,
                            MediaStore.Images.Media.DATA,
                            MediaStore.Images.Media.MIME_TYPE,
                            MediaStore.Images.Media.DATE_TAKEN,
                            MediaStore.Images.Media.LATITUDE,
                            MediaStore.Images.Media.LONGITUDE,
                    },
                    "LOWER(" + MediaStore.Images.Media.DATA + ") LIKE ?" + " AND (" + MediaStore.Images.Media.DATE_TAKEN + " > ? OR " + MediaStore.Images.Media.DATE_TAKEN + " < ? )"
                    , new String[]{
                            "%" + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getName().toLowerCase() + "%",
                            "" + 0,
                            "" + Long.MAX_VALUE,
                    },
                    MediaStore.Images.Media.DATE_TAKEN + " DESC");
            Log.d(TAG, "addMedias: --- TimeTaken = " + (System.currentTimeMillis() - startTime));
            long minDateTaken = Long.MAX_VALUE;
            long maxDateTaken = 0;
            if (query != null) {
                Log.d(TAG, "addMedias: query.getCount() = " + query.getCount());
                int count = 0;

                // Starts at -1 so that the first computed percentage, even 0, differs from it and
                // gets reported.
                int previousProgress = -1;

                // moveToFirst is false on an empty result. In that case no percentage is sent and
                // the caller only sees the final 101.
                if (query.moveToFirst()) {
                    do {
                        Log.d(TAG, "addMedias: ++");
                        long mediaId = query.getLong(query.getColumnIndex(MediaStore.Images.Media._ID));
                        String data = query.getString(query.getColumnIndex(MediaStore.Images.Media.DATA));
                        String mimeType = query.getString(query.getColumnIndex(MediaStore.Images.Media.MIME_TYPE));
                        long dateTaken = query.getLong(query.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));
                        // The row's own latitude and longitude are the first choice. The EXIF
                        // lookup below runs only when one of them is 0.
                        double latitude = query.getDouble(query.getColumnIndex(MediaStore.Images.Media.LATITUDE));
                        double longitude = query.getDouble(query.getColumnIndex(MediaStore.Images.Media.LONGITUDE));
                        count++;
                        // skipped rows still count towards the progress below
                        boolean skipped = false;
                        // A row is rejected when its MIME type is not in the list, or when its
                        // lower-cased path lacks the DCIM directory name or contains screenshot.
                        // Example: with the list {image/jpeg}, a PNG row fails the first test. A
                        // JPEG whose path holds DCIM/Screenshots fails the second test, because
                        // its lower-cased path contains screenshot.
                        if (mimeTypeList != null && !Arrays.asList(mimeTypeList).contains(mimeType)) {
                            skipped = true;
                        } else if (!data.toLowerCase().contains(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getName().toLowerCase()) || data.toLowerCase().contains("screenshot")) {
                            Log.i(TAG, "addMedias: EXCEPTED data: " + data);
                            skipped = true;
                        }

                        if (!skipped) {
                            // Each accepted row becomes a MediaItem with its path, its MediaStore
                            // date taken in epoch milliseconds and its row coordinates, which the
                            // EXIF step below may replace.
                            MediaItem mediaItem = new MediaItem();
                            mediaItem.setFilePath(data);
                            mediaItem.setTimestamp(dateTaken);
                            mediaItem.setLatitude(latitude);
                            mediaItem.setLongitude(longitude);
                            try {
                                Log.i(TAG, "addMedias: Build.VERSION.SDK_INT: " + Build.VERSION.SDK_INT);
                                // From Android 10 (API 29) the platform can withhold photo
                                // location unless ACCESS_MEDIA_LOCATION is granted. The EXIF read
                                // is therefore tried only when that permission is held. On older
                                // versions, or when the permission is denied, the row's own values
                                // stay.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    int permissionResult = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_MEDIA_LOCATION);
                                    if (permissionResult == PackageManager.PERMISSION_DENIED) {
                                        Log.i(TAG, "addMedias: ACCESS_MEDIA_LOCATION permission denied!");
                                    } else {
                                        Log.i(TAG, "addMedias: data: " + data + ", latitude: " + latitude + ", longitude: " + longitude);
                                        // A coordinate that is exactly 0 counts as missing.
                                        // Example: a row with latitude 37.5 and longitude 0 gets
                                        // both values replaced when the file has GPS tags, and
                                        // keeps 37.5 and 0 when it has none.
                                        if (data != null && (latitude == 0 || longitude == 0)) {
                                            Uri selectedImage = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mediaId);
                                            Log.i(TAG, "addMedias: fileUri: " + selectedImage);
                                            // setRequireOriginal asks the provider for the
                                            // unmodified file so that its GPS tags can be read. It
                                            // is applied only inside the branch where the
                                            // permission is granted.
                                            selectedImage = MediaStore.setRequireOriginal(selectedImage);
                                            InputStream inputStream = context.getContentResolver().openInputStream(selectedImage);
                                            try {
                                                // getLatLong writes latitude into latLong[0] and
                                                // longitude into latLong[1]. It returns false when
                                                // the file has no usable GPS tags, and the MediaItem
                                                // then keeps the values from the row.
                                                ExifInterface exifInterface = new ExifInterface(inputStream);
                                                float[] latLong = new float[2];
                                                boolean hasLatLong = exifInterface.getLatLong(latLong);
                                                if (hasLatLong) {
                                                    mediaItem.setLatitude(latLong[0]);
                                                    mediaItem.setLongitude(latLong[1]);
                                                    Log.i(TAG, "addMedias: data: " + data + ", latLong[0]: " + latLong[0] + ", latLong[1]: " + latLong[1]);
                                                } else {
                                                    Log.i(TAG, "addMedias: data: " + data + ", hasLatLong false!");

                                                }
                                            } finally {
                                                // Closing in finally means an EXIF parse error does
                                                // not leave the opened stream behind before the
                                                // catch below takes over.
                                                if (inputStream != null) {
                                                    Log.i(TAG, "addMedias: data: " + data + ", inputStream.close");
                                                    inputStream.close();
                                                }
                                            }
                                        } else {
                                            Log.i(TAG, "addMedias: data: " + data + ", latitude and longitude are not null!");
                                        }
                                    }
                                }

                            } catch (Throwable e) {
                                // A failure to open or parse the file, such as a SecurityException
                                // or IOException, is only printed. The item is still added below.
                                e.printStackTrace();
                            }

                            // The item goes into both the per-scan list and the shared
                            // MEDIA_ITEM_MAP, keyed by file path. A second row with the same path
                            // replaces the earlier map entry, while the list keeps both items.
                            mediaItemArrayList.add(mediaItem);
                            MEDIA_ITEM_MAP.put(data, mediaItem);

                            maxDateTaken = maxDateTaken < dateTaken ? dateTaken : maxDateTaken;
                            minDateTaken = minDateTaken > dateTaken ? dateTaken : minDateTaken;
                        }

                        // Progress is the rounded share of rows visited so far, skipped rows
                        // included, and it is sent only when the rounded value changes. Example
                        // with 400 rows: row 1 gives 0.25, which rounds to 0 and is sent. Row 2
                        // gives 0.5, which rounds to 1 and is sent. Row 3 gives 0.75, which rounds
                        // to 1 again and is not resent. With 3 rows the values sent are 33, 67 and
                        // 100.
                        int progress = Math.round((count * 100f / query.getCount()));
                        if (previousProgress != progress) {
                            previousProgress = progress;
                            readControlCallback.onProgress(previousProgress);
                        }
                        Log.d(TAG, "addMedias: -- TimeTaken = " + (System.currentTimeMillis() - startTime));
                    } while (query.moveToNext());
                }
                query.close();
            }

            // When no row was accepted, createCollections is not called, so an empty scan stores
            // and deletes nothing.
            if (!mediaItemArrayList.isEmpty()) {
                Log.i(TAG, "addMedias: >> createCollections");
                createCollections(context, mediaItemArrayList);
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }

        // 101 lies outside the 0 to 100 percentage range and marks the end of the scan. It is sent
        // whether or not a step above failed.
        readControlCallback.onProgress(101);
        Log.d(TAG, "addMedias: -");
    }

    /**
     * Configures a MediaCollectionsEngine with the accepted items and asks it for collections of
     * the basic type. The assumed home location and the clustering threshold distance are both
     * derived from those same items. Each collection the engine reports goes straight to
     * prepareCollection, which stores it. onComplete does no work.
     */
    private static void createCollections(final Context context, List<MediaItem> inputMediaItemArray) {
        MediaCollectionsEngine instance = new MediaCollectionsEngine();
        instance.setMediaItemList(inputMediaItemArray);
        instance.setAssumedHomeLocation(MediaCollectionsUtilities.calculateAssumedHomeLocationFromMediaItemList(inputMediaItemArray));
        instance.setThresholdDistance(MediaCollectionsUtilities.getLocationClusteringThresholdDistanceFromMediaItemList(inputMediaItemArray));
        try {
            // loadIxriTraParameters already returns a default object on a read or parse error. An
            // exception here, for example from the setter, is printed and leaves the engine with
            // whatever parameters it had before.
            CollectionEngineParameters parameters = loadIxriTraParameters(context, new CollectionEngineParameters());
            instance.setCollectionEngineParameters(parameters);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        instance.findCollections("collection_type_basic", new MediaCollectionsCallback() {
            @Override
            public void onFoundNewCollection(MediaCollection mediaCollection) {
                prepareCollection(context, mediaCollection);
            }


            @Override
            public void onComplete(List<MediaCollection> mediaCollectionList) {

            }
        });

    }


    /**
     * Stores one collection the engine found and schedules its naming. First it reconciles the
     * stored collections that queryForDuplicate reports for this span and type. Then it builds the
     * record with createCollection and writes it on the calling thread. Finally it posts a task to
     * the shared getHandler thread, which picks a title by event type and then posts a cover pass.
     * A failed database write is printed, and the titling task is still posted.
     */
    private static void prepareCollection(final Context context, final MediaCollection mediaCollection) {
        Log.d(TAG, "prepareCollection: +");
        long startTime = System.currentTimeMillis();
        List<String> filePathList = new ArrayList<>();
        // Paths are gathered cluster by cluster in the engine's order. The first path of the first
        // cluster is therefore the fallback cover in createCollection.
        for (MediaCluster mediaCluster : mediaCollection.getMediaClusterList()) {
            filePathList.addAll(mediaCluster.getMediaFilePathsList());
        }
        long startTimeMS = mediaCollection.getCollectionStartTimeMs();
        long endTimeMS = mediaCollection.getCollectionEndTimeMs();
        String type = mediaCollection.getCollectionType();
        //Duplicate
        final CollectionMediaDescriptorDatabase.Collection[] collection = {null};
        List<CollectionMediaDescriptorDatabase.Collection> duplicateList = CollectionMediaDescriptorDatabase.Collections.queryForDuplicate(context,
                startTimeMS, endTimeMS, type
        );
        Log.d(TAG, "prepareCollection: " + duplicateList);
        // Stored rows are handled in query order. While no reuse target is chosen, a row with
        // identical start and end ends the method with nothing written, a row the new span
        // encloses becomes the reuse target, and any other row is deleted. Once a target is
        // chosen, every later row is deleted, even an identical one. Rows deleted before a return
        // stay deleted. Example: new span 10–20 with stored rows 12–18 then 5–15 reuses 12–18 and
        // deletes 5–15.
        for (CollectionMediaDescriptorDatabase.Collection existingCollection : duplicateList) {
            Log.d(TAG, "prepareCollection: " + existingCollection);
            if (collection[0] == null && startTimeMS == existingCollection.getEventStartTime() && endTimeMS == existingCollection.getEventEndTime()) {
                Log.i(TAG, "prepareCollection: return case!");
                return;
            } else if (collection[0] == null && startTimeMS <= existingCollection.getEventStartTime() && endTimeMS >= existingCollection.getEventEndTime()) {
                Log.i(TAG, "prepareCollection: collection = col case");
                collection[0] = existingCollection;
            } else {
                Log.i(TAG, "prepareCollection: delete col.getCollectionId case");
                CollectionMediaDescriptorDatabase.Collections.delete(context, existingCollection.getCollectionId());
            }
        }
        Log.d(TAG, "prepareCollection: ++ " + (System.currentTimeMillis() - startTime));
        // When no reuse target was chosen, createCollection creates a new record. Otherwise the
        // enclosed stored record is filled with this collection's photos.
        final CollectionMediaDescriptorDatabase.Collection finalCollection = createCollection(context, filePathList,
                startTimeMS, endTimeMS, type, collection[0]);

        Log.d(TAG, "prepareCollection: +++ " + (System.currentTimeMillis() - startTime));
        // The collection row is written before its media rows. Both writes sit in one try, so a
        // failure in the first skips the second.
        try {
            CollectionMediaDescriptorDatabase.Collections.insertOrUpdate(context, finalCollection);
            CollectionMediaDescriptorDatabase.Medias.insert(context, finalCollection.getMediaList());
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "prepareCollection: ++++ " + (System.currentTimeMillis() - startTime));

        // Titling runs later on the shared background thread, one task at a time in post order. It
        // updates the same record object that was just written, and it saves every title change
        // again through insertOrUpdate.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                // Branches are checked in order: last weekend, last month, the location SDK when
                // its static flag is on, and otherwise reverse geocoding. getEventType() must not
                // be null at this point.
                if (finalCollection.getEventType().equals("collection_type_last_weekend")) {
                    Log.i(TAG, "prepareCollection: addLastWeekendCollection: run: +");
                    String defaultTitle = "Last weekend";
                    try {
                        // The adapter class is named in the asset parameters and created by
                        // reflection through its no-argument constructor. Any failure, including a
                        // class that does not implement TitleAdapter, keeps the English default.
                        CollectionEngineParameters parameters = loadIxriTraParameters(context, new CollectionEngineParameters());
                        CollectionEngineParameters.TitleAdapter titleAdapter = (CollectionEngineParameters.TitleAdapter) context.getClassLoader().loadClass(parameters.getDefaultTitleAdapter()).newInstance();
                        String translatedTitle = titleAdapter.getTranslatedTitle(context, TITLE_ID_LAST_WEEKEND);
                        if (translatedTitle != null) {
                            defaultTitle = translatedTitle;
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                    // A blank or whitespace-only title is not stored. In that case the record
                    // keeps the title createCollection wrote, with type default.
                    if (defaultTitle != null && !defaultTitle.isEmpty() && !defaultTitle.trim().isEmpty()) {
                        Log.i(TAG, "prepareCollection: addLastWeekendCollection: last weeekend, run: setTitle: " + defaultTitle.trim());
                        finalCollection.setTitle(defaultTitle.trim());
                        // The type auto marks a title chosen in this step, as opposed to default,
                        // which createCollection sets.
                        finalCollection.setTitleType("auto");
                        CollectionMediaDescriptorDatabase.Collections.insertOrUpdate(context, finalCollection);
                    } else {
                        Log.i(TAG, "prepareCollection: addLastWeekendCollection: last weeekend, run: setTitle:(fail) " + defaultTitle);
                    }

                    // Cover selection and duplicate cleanup go in a second post. They therefore
                    // run after any tasks already queued on the shared thread, such as the titling
                    // of other collections.
                    CollectionEngine.getHandler().post(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                // getCoverPhoto returns null when no media passes its checks. The
                                // cover chosen in createCollection is then left unchanged.
                                if (getCoverPhoto(context, finalCollection) != null) {
                                    finalCollection.setCoverPhoto(getCoverPhoto(context, finalCollection));
                                    CollectionMediaDescriptorDatabase.Collections.insertOrUpdate(context, finalCollection);
                                }


                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                            try {
                                // Keeps only the first last-weekend row the query returns and
                                // deletes all the others. Which one stays depends on the ordering
                                // of queryAllCollectionByEventType.
                                List<CollectionMediaDescriptorDatabase.Collection> lastWeekendCollections = CollectionMediaDescriptorDatabase.Collections.queryAllCollectionByEventType(context,
                                        "collection_type_last_weekend", true
                                );
                                // With zero rows or one row there is nothing to delete.
                                if (lastWeekendCollections != null && lastWeekendCollections.size() > 1) {
                                    List<String> toBeRemovedCollectionIdList = new ArrayList<>();
                                    for (int index = 0; index < lastWeekendCollections.size(); index++) {
                                        CollectionMediaDescriptorDatabase.Collection temp = lastWeekendCollections.get(index);
                                        Log.i(TAG, "prepareCollection: addLastWeekendCollection [" + index + "]: getEventStartTime: " + temp.getEventStartTime());
                                        if (index > 0) {
                                            toBeRemovedCollectionIdList.add(temp.getCollectionId());
                                        }
                                    }
                                    if (toBeRemovedCollectionIdList.size() > 0) {
                                        for (String theCollectionId : toBeRemovedCollectionIdList) {
                                            Log.i(TAG, "prepareCollection: addLastWeekendCollection: >> remove : " + theCollectionId);
                                            CollectionMediaDescriptorDatabase.Collections.delete(context, theCollectionId);
                                        }
                                    }
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }

                        }
                    });

                } else if (finalCollection.getEventType().equals("collection_type_last_month")) {
                    // Follows the same steps as the last-weekend branch, but with
                    // TITLE_ID_LAST_MONTH, the English default "Last month" and last-month rows.
                    String defaultTitle = "Last month";
                    Calendar c = Calendar.getInstance();
                    c.setTimeInMillis(System.currentTimeMillis());
                    int currentYear = c.get(Calendar.YEAR);
                    int currentMonth = c.get(Calendar.MONTH);
                    int lastMonth = currentMonth - 1;
                    int lastYear = currentYear;
                    if (lastMonth == 0) {
                        lastYear--;
                        lastMonth = 12;
                    }
                    Log.i(TAG, "prepareCollection: addLastMonthCollection: currentYear: " + currentYear + ", currentMonth: " + currentMonth + ", targetYear: " + lastYear + ", targetMonth: " + lastMonth);
                    try {
                        CollectionEngineParameters parameters = loadIxriTraParameters(context, new CollectionEngineParameters());
                        CollectionEngineParameters.TitleAdapter titleAdapter = (CollectionEngineParameters.TitleAdapter) context.getClassLoader().loadClass(parameters.getDefaultTitleAdapter()).newInstance();
                        String translatedTitle = titleAdapter.getTranslatedTitle(context, TITLE_ID_LAST_MONTH);
                        if (translatedTitle != null) {
                            defaultTitle = translatedTitle;
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                    if (defaultTitle != null && !defaultTitle.isEmpty() && !defaultTitle.trim().isEmpty()) {
                        Log.i(TAG, "prepareCollection: addLastMonthCollection: last month, run: setTitle: " + defaultTitle.trim());
                        finalCollection.setTitle(defaultTitle.trim());
                        finalCollection.setTitleType("auto");
                        CollectionMediaDescriptorDatabase.Collections.insertOrUpdate(context, finalCollection);
                    } else {
                        Log.i(TAG, "prepareCollection: addLastMonthCollection: last month, run: setTitle:(fail) " + defaultTitle);
                    }

                    CollectionEngine.getHandler().post(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                if (getCoverPhoto(context, finalCollection) != null) {
                                    finalCollection.setCoverPhoto(getCoverPhoto(context, finalCollection));
                                    CollectionMediaDescriptorDatabase.Collections.insertOrUpdate(context, finalCollection);
                                }


                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                            try {
                                // As with last weekend, every last-month row after the first one
                                // returned is deleted.
                                List<CollectionMediaDescriptorDatabase.Collection> lastMonthCollections = CollectionMediaDescriptorDatabase.Collections.queryAllCollectionByEventType(context,
                                        "collection_type_last_month", true
                                );
                                if (lastMonthCollections != null && lastMonthCollections.size() > 1) {
                                    List<String> toBeRemovedCollectionIdList = new ArrayList<>();
                                    for (int index = 0; index < lastMonthCollections.size(); index++) {
                                        CollectionMediaDescriptorDatabase.Collection temp = lastMonthCollections.get(index);
                                        Log.i(TAG, "prepareCollection: addLastMonthCollection [" + index + "]: getEventStartTime: " + temp.getEventStartTime());
                                        if (index > 0) {
                                            toBeRemovedCollectionIdList.add(temp.getCollectionId());
                                        }
                                    }
                                    if (toBeRemovedCollectionIdList.size() > 0) {
                                        for (String theCollectionId : toBeRemovedCollectionIdList) {
                                            Log.i(TAG, "prepareCollection: addLastMonthCollection: >> remove : " + theCollectionId);
                                            CollectionMediaDescriptorDatabase.Collections.delete(context, theCollectionId);
                                        }
                                    }
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }

                        }
                    });

                } else if (isEnableDranotoLocationApi()) {
                    try {
                        if (finalCollection != null) {
                            // The list is static and shared by every collection. It is cleared
                            // here and refilled for each request.
                            locationDataList.clear();
                            if (finalCollection.getMediaList() != null) {
                                Log.i(TAG, "prepareCollection: run: finalCollection.getMediaList(): " + finalCollection.getMediaList().size());
                                for (CollectionMediaDescriptorDatabase.Media media : finalCollection.getMediaList()) {
                                    if (media != null && media.getFilePath() != null) {
                                        MediaItem item = MEDIA_ITEM_MAP.get(media.getFilePath());
                                        // An item is sent only when it is found in MEDIA_ITEM_MAP
                                        // and both of its coordinates are non-zero. Paths that
                                        // addMedias did not store in this process are not found.
                                        if (item != null && item.getLatitude() != 0 && item.getLongitude() != 0) {
                                            LocationData locationData = new LocationData();
                                            locationData.setLat(item.getLatitude());
                                            locationData.setLng(item.getLongitude());
                                            locationDataList.add(locationData);
                                        }

                                    }
                                }
                                // When there are no usable coordinates, no request is sent, the
                                // default title stays, and no cover pass is scheduled.
                                if (locationDataList != null && locationDataList.size() > 0) {
                                    Log.i(TAG, "prepareCollection: run: locationDataList.size: " + locationDataList.size());
                                    // The static startTime is overwritten by each request. The
                                    // time logged in onResponse is therefore measured from the
                                    // most recent request start.
                                    CollectionEngine.startTime = System.currentTimeMillis();
                                    LocationSDK.getInstance(context).getLocationName(locationDataList, new retrofit2.Callback<LocationResponse>() {
                                        @Override
                                        public void onResponse(Call<LocationResponse> call, Response<LocationResponse> response) {
                                            if (response != null && response.isSuccessful()) {
                                                final LocationResponse locationResponse = response.body();
                                                if (locationResponse != null) {
                                                    String title = locationResponse.getTitle();
                                                    String subtitle = locationResponse.getSubtitle();
                                                    Log.i(TAG, "prepareCollection: onResponse: title: " + title + ", subtitle: " + subtitle);

                                                    // The title is preferred over the subtitle. A value
                                                    // is rejected when it is blank, or when, trimmed, it
                                                    // equals the service's placeholder text ignoring
                                                    // case. Example: a title of "Unable to find title"
                                                    // with a subtitle of " Kyoto " stores Kyoto.
                                                    if (title != null && !title.isEmpty() && !title.trim().isEmpty() && !title.trim().equalsIgnoreCase("Unable to find title")) {
                                                        finalCollection.setTitle(title.trim());
                                                        finalCollection.setTitleType("auto");
                                                        CollectionMediaDescriptorDatabase.Collections.insertOrUpdate(context, finalCollection);
                                                        Log.i(TAG, "prepareCollection: onResponse: update title with title: " + title.trim());

                                                    } else if (subtitle != null && !subtitle.isEmpty() && !subtitle.trim().isEmpty() && !subtitle.trim().equalsIgnoreCase("Unable to find subtitle")) {
                                                        finalCollection.setTitle(subtitle.trim());
                                                        finalCollection.setTitleType("auto");
                                                        CollectionMediaDescriptorDatabase.Collections.insertOrUpdate(context, finalCollection);
                                                        Log.i(TAG, "prepareCollection: onResponse: update title with subtitle: " + subtitle.trim());
                                                    } else {
                                                        Log.i(TAG, "prepareCollection: onResponse: title and subtitle is not valid!");
                                                    }

                                                    // The cover pass is posted only when the response
                                                    // carried a body, whether or not a title was
                                                    // accepted.
                                                    getHandler().post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            try {
                                                                if (getCoverPhoto(context, finalCollection) != null) {
                                                                    finalCollection.setCoverPhoto(getCoverPhoto(context, finalCollection));
                                                                    CollectionMediaDescriptorDatabase.Collections.insertOrUpdate(context, finalCollection);
                                                                }
                                                            } catch (Throwable e) {
                                                                e.printStackTrace();
                                                            }

                                                        }
                                                    });

                                                }

                                            } else {
                                                Log.i(TAG, "prepareCollection: onResponse: response is not successful!");
                                            }
                                            Log.i(TAG, "prepareCollection: onResponse: timeTaken: " + (System.currentTimeMillis() - CollectionEngine.startTime) + "ms");
                                        }

                                        @Override
                                        public void onFailure(Call<LocationResponse> call, Throwable t) {
                                            Log.i(TAG, "prepareCollection: onFailure: ");
                                        }
                                    });
                                } else {
                                    Log.i(TAG, "prepareCollection: run: locationDataList size is 0!");
                                }
                            }
                        }
                    } catch (Throwable e) {
                        // Fallback for when the request could not be issued. It reverse-geocodes
                        // the average position of the first cluster, as the last branch does, and
                        // then runs the cover pass.
                        e.printStackTrace();
                        Log.i(TAG, "prepareCollection: run: exception in LocationSDK.getInstance(context).getLocationName!!");

                        String defaultTitle = getAlbumTitle(context, mediaCollection);
                        if (defaultTitle != null && !defaultTitle.isEmpty() && !defaultTitle.trim().isEmpty()) {
                            Log.i(TAG, "prepareCollection: run: setTitle: " + defaultTitle.trim());
                            finalCollection.setTitle(defaultTitle.trim());
                            finalCollection.setTitleType("auto");
                            CollectionMediaDescriptorDatabase.Collections.insertOrUpdate(context, finalCollection);
                        } else {
                            Log.i(TAG, "prepareCollection: run: setTitle:(fail) " + defaultTitle);
                        }

                        CollectionEngine.getHandler().post(new Runnable() {
                            @Override
                            public void run() {

                                try {
                                    if (getCoverPhoto(context, finalCollection) != null) {
                                        finalCollection.setCoverPhoto(getCoverPhoto(context, finalCollection));
                                        CollectionMediaDescriptorDatabase.Collections.insertOrUpdate(context, finalCollection);
                                    }


                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }

                            }
                        });

                    }


                } else {
                    // Default path: reverse-geocode the average position of the collection's first
                    // cluster. getAlbumTitle returns an empty string when no source gives a name.
                    String defaultTitle = getAlbumTitle(context, mediaCollection);
                    if (defaultTitle != null && !defaultTitle.isEmpty() && !defaultTitle.trim().isEmpty()) {
                        Log.i(TAG, "prepareCollection: run: setTitle: " + defaultTitle.trim());
                        finalCollection.setTitle(defaultTitle.trim());
                        finalCollection.setTitleType("auto");
                        CollectionMediaDescriptorDatabase.Collections.insertOrUpdate(context, finalCollection);
                    } else {
                        Log.i(TAG, "prepareCollection: run: setTitle:(fail) " + defaultTitle);
                        // Only when geocoding produced no usable name and the static auto-title
                        // flag is on is a title built from the photos' timestamps instead.
                        if (isEnableAutoTitle()) {
                            try {
                                ArrayList<Long> timeKeys = new ArrayList<>();
                                // Timestamps are looked up in MEDIA_ITEM_MAP by path, so photos
                                // that addMedias did not store in this process add nothing to the
                                // list.
                                for (CollectionMediaDescriptorDatabase.Media media : finalCollection.getMediaList()) {
                                    if (media != null && media.getFilePath() != null) {
                                        MediaItem item = MEDIA_ITEM_MAP.get(media.getFilePath());
                                        if (item != null) {
                                            timeKeys.add(item.getTimestamp());
                                        }

                                    }
                                }

                                String timeBasedTitle = getAlbumTitle(context, timeKeys, mediaCollection);
                                Log.d(TAG, "AUTO TITLE " + timeBasedTitle);
                                finalCollection.setTitle(timeBasedTitle);
                                finalCollection.setTitleType("auto");
                                CollectionMediaDescriptorDatabase.Collections.insertOrUpdate(context, finalCollection);


                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // The cover pass is posted whatever the outcome of the title step.
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (getCoverPhoto(context, finalCollection) != null) {
                                    finalCollection.setCoverPhoto(getCoverPhoto(context, finalCollection));
                                    CollectionMediaDescriptorDatabase.Collections.insertOrUpdate(context, finalCollection);
                                }

                            } catch (Throwable e) {
                                e.printStackTrace();
                            }

                        }
                    });

                }


            }
        });

        Log.d(TAG, "prepareCollection: - TimeTaken=" + (System.currentTimeMillis() - startTime));
    }


    /**
     * Reads the CollectionEngineParameters.json asset on every call and parses it with Gson. Any
     * exception while reading or parsing returns the caller's default object instead. Lines are
     * joined with no separator. JSON needs no line breaks, so joining them does not change the
     * parsed values.
     */
    public static CollectionEngineParameters loadIxriTraParameters(Context context, CollectionEngineParameters defaultIxriTraParameters) {
        try {
            InputStream inputStream;
            inputStream = context.getAssets().open("CollectionEngineParameters.json");
            StringBuilder buf = new StringBuilder();
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(inputStream));
            String str;

            while ((str = in.readLine()) != null) {
                buf.append(str);
            }

            in.close();
            inputStream.close();
            // Gson builds the object through the class's no-argument constructor. Fields missing
            // from the file therefore keep their initializer values, such as DefaultTitleAdapter
            // as the adapter class.
            return CollectionEngineParameters.fromJson(buf.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultIxriTraParameters;
    }

    /**
     * Fills a collection record from a list of paths. It reuses collectionArg when one is given;
     * otherwise createNewCollection makes a record with the given span and type. It sets a first
     * cover, the subtitle, the photo count and a default title, then appends one
     * CollectionMediaDescriptorDatabase.Media per path. A negative start or end is widened from
     * the photo dates. filePathList must not be empty, because its first element is read without a
     * check. prepareCollection writes the returned record.
     */
    public static CollectionMediaDescriptorDatabase.Collection createCollection(final Context context, List<String> filePathList,
                                                                                long startTimeMS, long endTimeMS,
                                                                                String type,
                                                                                CollectionMediaDescriptorDatabase.Collection collectionArg) {
        Log.d(TAG, "createCollection: + " + collectionArg);
        long startTime = System.currentTimeMillis();
        CollectionMediaDescriptorDatabase.Collection collection = collectionArg == null ?
                CollectionMediaDescriptorDatabase.Collections.createNewCollection(context, startTimeMS, endTimeMS, type) : collectionArg;
        //calculate cover photo
        String collectionCoverPhoto = filePathList.get(0);
        for (String filePath : filePathList) {
            try {
                RectF rectF = MediaUtils.decodeImageFileForSize(context, filePath);
                if (rectF.width() > rectF.height()) {
                    collectionCoverPhoto = filePath;
                    break;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        //calculate subtitle
        String subtitle = createSubTitle(context, collection);

        Log.i(TAG, "createCollection: collectionCoverPhoto: " + collectionCoverPhoto);
        collection.setCoverPhoto(collectionCoverPhoto);
        collection.setSubtitle(subtitle);
        collection.setNumberOfPhotos((long) filePathList.size());

        CollectionEngineParameters parameters = loadIxriTraParameters(context, new CollectionEngineParameters());
        // A failure to load or call the adapter leaves whatever title the record already had. The
        // title type is set to default either way.
        try {
            CollectionEngineParameters.TitleAdapter titleAdapter = (CollectionEngineParameters.TitleAdapter) context.getClassLoader().loadClass(parameters.getDefaultTitleAdapter()).newInstance();
            collection.setTitle(titleAdapter.getTitle(context));
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i(TAG, "createCollection: setTitle :" + collection.getTitle());
        collection.setTitleType("default");
        Log.d(TAG, "createCollection: " + (System.currentTimeMillis() - startTime));
        //get Medias
        for (String filePath : filePathList) {
            // A stored media descriptor for the path is reused when one exists; otherwise one is
            // built from the file.
            MediaDescriptorDatabase.Media media = MediaDescriptorDatabase.Medias.query(context, filePath);
            if (media == null) {
                media = MediaDescriptorDatabase.Media.createFromFile(filePath);
            }
            // Values from this scan's MediaItem override the descriptor's date and position, with
            // the coordinates stored as float. A path not in MEDIA_ITEM_MAP gets its values from
            // EXIF through ExifScanner instead.
            MediaItem mediaItem = MEDIA_ITEM_MAP.get(media.getFilePath());
            if (mediaItem != null) {
                media.setDateTime(mediaItem.getTimestamp());
                media.setLatitude((float) mediaItem.getLatitude());
                media.setLongitude((float) mediaItem.getLongitude());
            } else {
                ExifScanner.scan(media);
            }

            // A negative startTimeMS means the span is not known. The record's start then becomes
            // the earliest non-null photo date, and a negative start on the record counts as
            // unset. Example: dates 500, 300 and 900 set the start to 500, then to 300, where it
            // stays.
            if (startTimeMS < 0 && media.getDateTime() != null) {
                if (collection.getEventStartTime() < 0) {
                    collection.setEventStartTime(media.getDateTime());
                } else {
                    if (collection.getEventStartTime() > media.getDateTime()) {
                        collection.setEventStartTime(media.getDateTime());
                    }
                }
            }
            // The end works the same way with the latest date. With dates 500, 300 and 900 the end
            // becomes 500 and then 900.
            if (endTimeMS < 0 && media.getDateTime() != null) {
                if (collection.getEventEndTime() < 0) {
                    collection.setEventEndTime(media.getDateTime());
                } else {
                    if (collection.getEventEndTime() < media.getDateTime()) {
                        collection.setEventEndTime(media.getDateTime());
                    }
                }
            }
            // Each path gets a link row tied to the record's id, appended to the record's media
            // list in path order. prepareCollection inserts that list after saving the record.
            CollectionMediaDescriptorDatabase.Media collectionMedia = new CollectionMediaDescriptorDatabase.Media(collection.getCollectionId(), filePath);
            collection.getMediaList().add(collectionMedia);
        }

        // With a negative start, the first subtitle was built before any photo dates were known,
        // so it is rebuilt here from the widened span.
        if (startTimeMS < 0) {
            collection.setSubtitle(createSubTitle(context, collection));
        }
        Log.d(TAG, "createCollection: - " + (System.currentTimeMillis() - startTime));
        return collection;
    }

    /**
     * Formats the record's event span in the default locale's medium date style. When start and
     * end format differently, the result is "start ~ end". For a span that crosses days, the end
     * is pulled back to the day before any stored collection start that falls on the end day. A
     * start in 1970 is replaced by the end. Failures are printed, and the result is the text
     * reached so far, which is empty if formatting never ran.
     */
    private static String createSubTitle(Context context, CollectionMediaDescriptorDatabase.Collection collection) {
        String result = "";
        try {
            Date startDate = new Date(collection.getEventStartTime());
            Date endDate = new Date(collection.getEventEndTime());

            Log.d(TAG, "createSubTitle:  > start = " + startDate + " end = " + endDate);
            try {
                // Days are compared through their dd MMM yyyy text in the device time zone. A span
                // that starts and ends on the same day skips the adjustment.
                if (!DateFormat.format("dd MMM yyyy", startDate).toString().equals(DateFormat.format("dd MMM yyyy", endDate).toString())) {
                    List<Long> startTimeList = CollectionMediaDescriptorDatabase.Collections.getAllCollectionStartTimeList(context);
                    if (startTimeList != null && !startTimeList.isEmpty()) {
                        for (Long oldStartTime : startTimeList) {
                            if (oldStartTime != null) {
                                Log.d(TAG, "createSubTitle:  >> end = " + endDate + " old Start = " + new Date(oldStartTime));
                                // Example: span 1 Mar 09:00 to 5 Mar 18:00 and a stored collection
                                // starting 5 Mar 10:00. The end days match, so the end becomes 4
                                // Mar 10:00. Each stored start is compared with the end as it
                                // stands after earlier adjustments, so a further start on 4 Mar
                                // would move it back again to 3 Mar.
                                if (DateFormat.format("dd MMM yyyy", endDate).toString().equals(DateFormat.format("dd MMM yyyy", new Date(oldStartTime)).toString())) {
                                    //  endTime--
                                    Calendar c = Calendar.getInstance();
                                    c.setTime(new Date(oldStartTime));
                                    c.add(Calendar.DAY_OF_MONTH, -1);
                                    endDate = c.getTime();
                                    Log.d(TAG, "createSubTitle: >> >> " + endDate);
                                }
                            }
                        }

                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            try {
                Calendar c = Calendar.getInstance();
                c.setTime(startDate);
                // A start whose local year is 1970, such as a time near 0, is treated as missing.
                // The start is set to the end, and the subtitle then shows the single end date.
                if (c.get(Calendar.YEAR) == 1970) {
                    startDate = endDate;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }


            try {
                // The text comes from the MEDIUM style and the default locale. Equal strings are
                // printed once, so two times on the same day give a single date.
                String strStartDate = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM, Locale.getDefault()).format(startDate);
                String strEndDate = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM, Locale.getDefault()).format(endDate);
                Log.d(TAG, "createSubTitle:  >>> startDate: " + startDate + ", endDate: " + endDate + ", strStartDate: " + strStartDate + ", strEndDate: " + strEndDate);

                if (!strStartDate.equals(strEndDate)) {
                    result = strStartDate + " ~ " + strEndDate;
                } else {
                    result = strStartDate;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns the path of a landscape photo whose stored descriptor has getMemoPicState() equal to
     * AccurateLabelScanner.NOT_MEMO_PIC. It visits a copy of the media list in a spread-out order
     * rather than front to back. It returns null for a null or empty list, or when no photo
     * qualifies. When IxriTraEngine.runLabel() is true, each visited path is also posted to
     * ScannerService. A descriptor with no state yet is passed over.
     */
    public static String getCoverPhoto(Context context, CollectionMediaDescriptorDatabase.Collection collection) {
        if (collection == null) {
            return null;
        }
        if (collection.getMediaList() == null) {
            return null;
        }
        if (collection.getMediaList().isEmpty()) {
            return null;
        }

        // Working on a copy means removing visited entries does not change the record's own media
        // list.
        List<CollectionMediaDescriptorDatabase.Media> mediaList = new ArrayList<>(collection.getMediaList());

        int currentIndex = 0;
        while (!mediaList.isEmpty()) {
            // The modulo wraps the jump back into the list, which gets shorter with each visit.
            currentIndex = currentIndex % mediaList.size();
            try {
                CollectionMediaDescriptorDatabase.Media media = mediaList.get(currentIndex);
                if (IxriTraEngine.runLabel()) {
                    ScannerService.post(context, media.getFilePath());
                }
                MediaDescriptorDatabase.Media mediaDescriptor = MediaDescriptorDatabase.Medias.query(context, media.getMedia(context).getFilePath());
                if (mediaDescriptor != null && mediaDescriptor.getMemoPicState() != null && mediaDescriptor.getMemoPicState() == AccurateLabelScanner.NOT_MEMO_PIC) {

                    //choose landscape
                    try {
                        RectF rectF = MediaUtils.decodeImageFileForSize(context, mediaDescriptor.getFilePath());
                        if (rectF.width() > rectF.height()) {
                            return mediaDescriptor.getFilePath();
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                }
            } catch (Throwable e) {
                // A failure on one entry only skips that entry; it is still removed below.
                e.printStackTrace();
            }
            mediaList.remove(currentIndex);
            // After the visited entry is removed, the index jumps ahead by round(remaining / 2.5).
            // Example with 10 media: visit index 0, 9 remain, jump 4 to index 4; 8 remain, jump 3
            // to index 7; 7 remain, jump 3 to 10, which wraps to 3. Each entry is visited exactly
            // once, and the loop ends when the list is empty.
            currentIndex += Math.round(mediaList.size() / 2.5f);
            Log.d(TAG, "getCoverPhoto: currentIndex = " + currentIndex);
        }

        if (!mediaList.isEmpty()) {
            return mediaList.get(0).getMedia(context).getFilePath();
        }
        return null;
    }

    /**
     * Receives scan progress from addMedias on the scan thread: percentages from 0 to 100 while
     * rows are read, then 101 once the scan and the collection building have returned.
     */
    public interface Callback {

        void onProgress(int progress);
    }




    /**
     * Tag names read from the GeoNames XML reply: the first geoname element and its toponymName
     * child.
     */
    static final String KEY_PARENT_NODE = "geoname";
    static final String KEY_TOPONYM_NAME = "toponymName";

    /**
     * Holds the coordinates of the collection whose location request was built most recently.
     */
    private static List<LocationData> locationDataList = new ArrayList<>();
    private static long startTime;

    /**
     * Uses only the average position of the first cluster, so the collection must have at least
     * one cluster.
     */
    public static String getAlbumTitle(Context context, MediaCollection mediaCollection) {
        MediaCluster mediaCluster = mediaCollection.getMediaClusterList().get(0);
        return getAlbumTitle(context, mediaCluster.getAverageLatitude(), mediaCluster.getAverageLongitude(), mediaCollection.getCollectionType());
    }

    /**
     * Builds a title from timestamps. TimeBaseAutoTitle returns a searchKey list, whose first
     * entry the adapter translates into a format template, and a timeKey list of fill-ins. With no
     * fill-ins the template is returned unformatted, and with more than two the result is an empty
     * string. For one fill-in, or for the first of two, a value starting with autotitle is
     * translated first; other values are inserted as given.
     */
    public static String getAlbumTitle( Context context,ArrayList<Long>timeStamp,MediaCollection mediaCollection){
        MediaCluster mediaCluster= mediaCollection.getMediaClusterList().get(0);
        Map<String, ArrayList<String>> titleMap=  TimeBaseAutoTitle.getAlbumTitle(context, timeStamp, mediaCluster.getAverageLatitude(), mediaCluster.getAverageLongitude());
        CollectionEngineParameters parameters = loadIxriTraParameters(context, new CollectionEngineParameters());
        CollectionEngineParameters.TitleAdapter titleAdapter = null;
        try {
            titleAdapter = (CollectionEngineParameters.TitleAdapter) context.getClassLoader().loadClass(parameters.getDefaultTitleAdapter()).newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The adapter must load before this line. If it did not, titleAdapter is still null and
        // this call throws out of the method.
        String translatedTitle= titleAdapter.getTranslatedTitle(context, titleMap.get("searchKey").get(0));
        ArrayList<String > timeKeyList=  titleMap.get("timeKey");
        Log.d(TAG, "KEYS "+titleMap.get("searchKey")+titleMap.get("timeKey"));
        // Example: the template "%s at home" with the single fill-in "Sunday" gives "Sunday at
        // home". The template "%s on %s" with the fill-ins "Morning" and "Sunday" gives "Morning
        // on Sunday".
        if(timeKeyList.size()==0){
            return translatedTitle;
        }
        else if(timeKeyList.size()==1){
            String translatedTitle2;
            String formattedTitle = "";
            try {
                if(timeKeyList.get(0).startsWith("autotitle")) {
                    translatedTitle2 = titleAdapter.getTranslatedTitle(context, timeKeyList.get(0));
                    formattedTitle=String.format(translatedTitle,translatedTitle2);
                }
                else{
                    translatedTitle2 = timeKeyList.get(0);
                    formattedTitle=String.format(translatedTitle,timeKeyList.get(0));
                }
                Log.i(TAG, "prepareCollection: run: translatedTitle1: " + translatedTitle + ", translatedTitle2: " + translatedTitle2 + ", translatedTitle: " + formattedTitle);
            } catch (Exception e) {
                // A formatting or translation error leaves formattedTitle as the empty string, and
                // that empty string is returned.
                e.printStackTrace();
            }
            return formattedTitle;
        }
        else if (timeKeyList.size() == 2){
            String translatedTitle2 ;
            if(timeKeyList.get(0).startsWith("autotitle")){
                translatedTitle2 = titleAdapter.getTranslatedTitle(context, timeKeyList.get(0));
                translatedTitle=String.format(translatedTitle,translatedTitle2,timeKeyList.get(1));
            }
            else{
                String translatedTitle1 = timeKeyList.get(0);
                translatedTitle2 = timeKeyList.get(1);
                translatedTitle=String.format(translatedTitle,translatedTitle1,translatedTitle2);
            }
            return translatedTitle;

        }
        return "";

    }

    /**
     * Parses an XML string into a DOM Document. Any configuration or parse failure is logged with
     * its message and gives null.
     */
    public static Document getDomElement(String xml) {
        Document doc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            // refuse DOCTYPE declarations so no external entities get resolved
            try {
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (Throwable e) {
                dbf.setExpandEntityReferences(false);
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(xml));
            doc = db.parse(is);
        } catch (Throwable e) {
            Log.e("Error: ", e.getMessage());
            return null;
        }
        return doc;
    }

    /**
     * Returns the text of the first element named str anywhere below item. When there is no such
     * element, or it has no text child, the result is an empty string.
     */
    public static String getValue(Element item, String str) {
        NodeList n = item.getElementsByTagName(str);
        return getElementValue(n.item(0));
    }

    /**
     * Returns the value of the first direct text child, skipping children of other kinds. A null
     * node, or one without children, gives an empty string. Example: for <a><b/>x</a> the result
     * is "x".
     */
    public final static String getElementValue(Node elem) {
        Node child;
        if (elem != null) {
            if (elem.hasChildNodes()) {
                for (child = elem.getFirstChild(); child != null; child = child
                        .getNextSibling()) {
                    if (child.getNodeType() == Node.TEXT_NODE) {
                        return child.getNodeValue();
                    }
                }
            }
        }
        return "";
    }



    /**
     * Reverse-geocodes a position through the OpenStreetMap reverse-lookup JSON service. It
     * returns the most specific place name it accepts, else the country, else null. The position
     * (0, 0) returns null without a request. When honorLanguagePreference is set, the device's
     * language code is sent as accept-language. Any network or parse failure returns the country
     * found up to that point, or null.
     */
    private static String getPlaceNameOpenstreetmap(double latitude, double longitude, boolean honorLanguagePreference) {
        String place = null;
        if (latitude == 0 && longitude == 0) {
            Log.i(TAG, "getPlaceNameOpenstreetmap: latitude 0, longitude 0, return null");
            return null;
        }
        Log.i(TAG, "getPlaceNameOpenstreetmap: latitude: " + latitude + ", longitude: " + longitude + ", useDeviceLanguage: " + honorLanguagePreference);
        try {
            String streetUrl = "https://nominatim.openstreetmap.org/reverse?format=json&lat=" + latitude + "&lon=" + longitude;
            if (honorLanguagePreference) {
                Log.i(TAG, "getPlaceNameOpenstreetmap: Locale.getDefault().getLanguage(): "+Locale.getDefault().getLanguage());
                streetUrl = streetUrl + "&accept-language=" + Locale.getDefault().getLanguage();
            }

            Log.i(TAG, "getPlaceNameOpenstreetmap: streetUrl: " + streetUrl);
            HttpURLConnection conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(streetUrl).openConnection());
            conn.setDoInput(true);
            conn.setRequestProperty("User-Agent", "ixritra/1.0");
            conn.connect();

            final int status = conn.getResponseCode();
            Log.i(TAG, "getPlaceNameOpenstreetmap: status: " + status);

            // For a non-200 status the error body is read instead. If that body has no address
            // object, the parse below throws and the method returns null.
            final InputStream inputStream = (status != HttpURLConnection.HTTP_OK) ? conn.getErrorStream() : conn.getInputStream();
            String strJsonResponse = new String(ByteStreams.toByteArray(inputStream));
            inputStream.close();
            conn.disconnect();
            Log.i(TAG, "getPlaceNameOpenstreetmap: strJsonResponse: " + strJsonResponse);
            JSONObject jobject = new JSONObject(strJsonResponse);
            // getJSONObject throws when the reply has no address object, and the method then
            // returns null.
            JSONObject addressJSONObject = jobject.getJSONObject("address");
            if (addressJSONObject != null) {
                String country = null;
                try {
                    if (addressJSONObject.has("country")) {
                        country = addressJSONObject.getString("country");
                        // The country becomes the provisional result when it is longer than one
                        // character. Every named place checked below must differ from it, ignoring
                        // case.
                        if (country != null && country.length() > 1) {
                            place = country;
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                String state = null;
                String region = null;
                String county = null;
                String city = null;
                String island = null;
                String town = null;
                String moor = null;
                String waterways = null;
                String village = null;
                String hamlet = null;
                String municipality = null;
                String district = null;
                String borough = null;
                String airport = null;
                String nationalPark = null;
                String suburb = null;
                String croft = null;
                String subdivision = null;
                String farm = null;
                String locality = null;
                String islet = null;
                String neighbourhood = null;
                String building = null;
                String houseNumber = null;
                String road = null;
                String restaurant = null;

                // The first candidate that is present, longer than one character and different
                // from the country (ignoring case) is returned. Order: museum, zoo, theme park,
                // park, national park, attraction, hotel, motel, guest house, caravan site,
                // viewpoint, hostel, bed and breakfast, chalet, picnic site, airport, city,
                // school, mall, suburb, county, locality, region, island, town, moor, waterways,
                // village, hamlet, farm, islet, road, state. Every candidate needs a country in
                // the reply. Example: country France, city Paris and suburb Marais give Paris.
                try {
                    if (addressJSONObject.has("museum")) {
                        String museum = addressJSONObject.getString("museum");
                        if (country != null && museum != null && museum.length() > 1) {
                            if (!country.equalsIgnoreCase(museum)) {
                                Log.i(TAG, "getPlaceNameOpenstreetmap: return museum: " + museum);
                                return museum;
                            }

                        }

                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                try {
                    try {
                        if (addressJSONObject.has("zoo")) {
                            String zoo = addressJSONObject.getString("zoo");
                            if (country != null && zoo != null && zoo.length() > 1) {
                                if (!country.equalsIgnoreCase(zoo)) {
                                    Log.i(TAG, "getPlaceNameOpenstreetmap: return zoo: " + zoo);
                                    return zoo;
                                }

                            }

                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    try {
                        if (addressJSONObject.has("theme_park")) {
                            String themePark = addressJSONObject.getString("theme_park");
                            if (country != null && themePark != null && themePark.length() > 1) {
                                if (!country.equalsIgnoreCase(themePark)) {
                                    Log.i(TAG, "getPlaceNameOpenstreetmap: return theme_park: " + themePark);
                                    return themePark;
                                }

                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    try {
                        if (addressJSONObject.has("park")) {
                            String park = addressJSONObject.getString("park");
                            if (country != null && park != null && park.length() > 1) {
                                if (!country.equalsIgnoreCase(park)) {
                                    Log.i(TAG, "getPlaceNameOpenstreetmap: return park: " + park);
                                    return park;
                                }

                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    try {
                        if (addressJSONObject.has("national_park")) {
                            nationalPark = addressJSONObject.getString("national_park");
                            if (country != null && nationalPark != null && nationalPark.length() > 1) {
                                if (!country.equalsIgnoreCase(nationalPark)) {
                                    Log.i(TAG, "getPlaceNameOpenstreetmap: return national_park: " + nationalPark);
                                    return nationalPark;
                                }

                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    try {
                        if (addressJSONObject.has("attraction")) {
                            String attraction = addressJSONObject.getString("attraction");
                            if (country != null && attraction != null && attraction.length() > 1) {
                                if (!country.equalsIgnoreCase(attraction)) {
                                    Log.i(TAG, "getPlaceNameOpenstreetmap: return attraction: " + attraction);
                                    return attraction;
                                }

                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    try {
                        if (addressJSONObject.has("hotel")) {
                            String hotel = addressJSONObject.getString("hotel");
                            if (country != null && hotel != null && hotel.length() > 1) {
                                if (!country.equalsIgnoreCase(hotel)) {
                                    Log.i(TAG, "getPlaceNameOpenstreetmap: return hotel: " + hotel);
                                    return hotel;
                                }

                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    try {
                        if (addressJSONObject.has("motel")) {
                            String motel = addressJSONObject.getString("motel");
                            if (country != null && motel != null && motel.length() > 1) {
                                if (!country.equalsIgnoreCase(motel)) {
                                    Log.i(TAG, "getPlaceNameOpenstreetmap: return motel: " + motel);
                                    return motel;
                                }

                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    try {
                        if (addressJSONObject.has("guest_house")) {
                            String guestHouse = addressJSONObject.getString("guest_house");
                            if (country != null && guestHouse != null && guestHouse.length() > 1) {
                                if (!country.equalsIgnoreCase(guestHouse)) {
                                    Log.i(TAG, "getPlaceNameOpenstreetmap: return guest_house: " + guestHouse);
                                    return guestHouse;
                                }

                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    try {
                        if (addressJSONObject.has("caravan_site")) {
                            String caravanSite = addressJSONObject.getString("caravan_site");
                            if (country != null && caravanSite != null && caravanSite.length() > 1) {
                                if (!country.equalsIgnoreCase(caravanSite)) {
                                    Log.i(TAG, "getPlaceNameOpenstreetmap: return caravan_site: " + caravanSite);
                                    return caravanSite;
                                }

                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    try {
                        if (addressJSONObject.has("viewpoint")) {
                            String viewpoint = addressJSONObject.getString("viewpoint");
                            if (country != null && viewpoint != null && viewpoint.length() > 1) {
                                if (!country.equalsIgnoreCase(viewpoint)) {
                                    Log.i(TAG, "getPlaceNameOpenstreetmap: return viewpoint: " + viewpoint);
                                    return viewpoint;
                                }

                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    try {
                        if (addressJSONObject.has("hostel")) {
                            String hostel = addressJSONObject.getString("hostel");
                            if (country != null && hostel != null && hostel.length() > 1) {
                                if (!country.equalsIgnoreCase(hostel)) {
                                    Log.i(TAG, "getPlaceNameOpenstreetmap: return hostel: " + hostel);
                                    return hostel;
                                }

                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    try {
                        if (addressJSONObject.has("bed_and_breakfast")) {
                            String bedAndBreakfast = addressJSONObject.getString("bed_and_breakfast");
                            if (country != null && bedAndBreakfast != null && bedAndBreakfast.length() > 1) {
                                if (!country.equalsIgnoreCase(bedAndBreakfast)) {
                                    Log.i(TAG, "getPlaceNameOpenstreetmap: return bed_and_breakfast: " + bedAndBreakfast);
                                    return bedAndBreakfast;
                                }

                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    try {
                        if (addressJSONObject.has("chalet")) {
                            String chalet = addressJSONObject.getString("chalet");
                            if (country != null && chalet != null && chalet.length() > 1) {
                                if (!country.equalsIgnoreCase(chalet)) {
                                    Log.i(TAG, "getPlaceNameOpenstreetmap: return chalet: " + chalet);
                                    return chalet;
                                }

                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    try {
                        if (addressJSONObject.has("picnic_site")) {
                            String picnicSite = addressJSONObject.getString("picnic_site");
                            if (country != null && picnicSite != null && picnicSite.length() > 1) {
                                if (!country.equalsIgnoreCase(picnicSite)) {
                                    Log.i(TAG, "getPlaceNameOpenstreetmap: return picnic_site: " + picnicSite);
                                    return picnicSite;
                                }

                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    try {
                        if (addressJSONObject.has("airport")) {
                            airport = addressJSONObject.getString("airport");
                            if (country != null && airport != null && airport.length() > 1) {
                                if (!country.equalsIgnoreCase(airport)) {
                                    Log.i(TAG, "getPlaceNameOpenstreetmap: return airport: " + airport);
                                    return airport;
                                }

                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    try {
                        // When the city equals the country, as in a city-state, this check fails
                        // and the search moves on to school, mall and the rest of the order.
                        if (addressJSONObject.has("city")) {
                            city = addressJSONObject.getString("city");
                            if (country != null && city != null && city.length() > 1) {
                                if (!country.equalsIgnoreCase(city)) {
                                    Log.i(TAG, "getPlaceNameOpenstreetmap: return city: " + city);
                                    return city;
                                }

                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    try {
                        if (addressJSONObject.has("school")) {
                            String school = addressJSONObject.getString("school");
                            if (country != null && school != null && school.length() > 1) {
                                if (!country.equalsIgnoreCase(school)) {
                                    Log.i(TAG, "getPlaceNameOpenstreetmap: return school: " + school);
                                    return school;
                                }

                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    try {
                        if (addressJSONObject.has("mall")) {
                            String mall = addressJSONObject.getString("mall");
                            if (country != null && mall != null && mall.length() > 1) {
                                if (!country.equalsIgnoreCase(mall)) {
                                    Log.i(TAG, "getPlaceNameOpenstreetmap: return mall: " + mall);
                                    return mall;
                                }

                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    try {
                        if (addressJSONObject.has("suburb")) {
                            suburb = addressJSONObject.getString("suburb");
                            if (country != null && suburb != null && suburb.length() > 1) {
                                if (!country.equalsIgnoreCase(suburb)) {
                                    Log.i(TAG, "getPlaceNameOpenstreetmap: return suburb: " + suburb);
                                    return suburb;
                                }

                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    try {
                        if (addressJSONObject.has("county")) {
                            county = addressJSONObject.getString("county");
                            if (country != null && county != null && county.length() > 1) {
                                if (!country.equalsIgnoreCase(county)) {
                                    Log.i(TAG, "getPlaceNameOpenstreetmap: return county: " + county);
                                    return county;
                                }

                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    try {
                        if (addressJSONObject.has("locality")) {
                            locality = addressJSONObject.getString("locality");
                            if (country != null && locality != null && locality.length() > 1) {
                                if (!country.equalsIgnoreCase(locality)) {
                                    Log.i(TAG, "getPlaceNameOpenstreetmap: return locality: " + locality);
                                    return locality;
                                }

                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    try {
                        if (addressJSONObject.has("region")) {
                            region = addressJSONObject.getString("region");
                            if (country != null && region != null && region.length() > 1) {
                                if (!country.equalsIgnoreCase(region)) {
                                    Log.i(TAG, "getPlaceNameOpenstreetmap: return region: " + region);
                                    return region;
                                }

                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    try {
                        if (addressJSONObject.has("island")) {
                            island = addressJSONObject.getString("island");
                            if (country != null && island != null && island.length() > 1) {
                                if (!country.equalsIgnoreCase(island)) {
                                    Log.i(TAG, "getPlaceNameOpenstreetmap: hamlet island: " + island);
                                    return island;
                                }

                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    try {
                        if (addressJSONObject.has("town")) {
                            town = addressJSONObject.getString("town");
                            if (country != null && town != null && town.length() > 1) {
                                if (!country.equalsIgnoreCase(town)) {
                                    Log.i(TAG, "getPlaceNameOpenstreetmap: hamlet town: " + town);
                                    return town;
                                }

                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    try {
                        if (addressJSONObject.has("moor")) {
                            moor = addressJSONObject.getString("moor");
                            if (country != null && moor != null && moor.length() > 1) {
                                if (!country.equalsIgnoreCase(moor)) {
                                    Log.i(TAG, "getPlaceNameOpenstreetmap: hamlet moor: " + moor);
                                    return moor;
                                }

                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    try {
                        if (addressJSONObject.has("waterways")) {
                            waterways = addressJSONObject.getString("waterways");
                            if (country != null && waterways != null && waterways.length() > 1) {
                                if (!country.equalsIgnoreCase(waterways)) {
                                    Log.i(TAG, "getPlaceNameOpenstreetmap: hamlet waterways: " + waterways);
                                    return waterways;
                                }

                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    try {
                        if (addressJSONObject.has("village")) {
                            village = addressJSONObject.getString("village");
                            if (country != null && village != null && village.length() > 1) {
                                if (!country.equalsIgnoreCase(village)) {
                                    Log.i(TAG, "getPlaceNameOpenstreetmap: hamlet village: " + village);
                                    return village;
                                }

                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    try {
                        if (addressJSONObject.has("hamlet")) {
                            hamlet = addressJSONObject.getString("hamlet");
                            if (country != null && hamlet != null && hamlet.length() > 1) {
                                if (!country.equalsIgnoreCase(hamlet)) {
                                    Log.i(TAG, "getPlaceNameOpenstreetmap: hamlet hamlet: " + hamlet);
                                    return hamlet;
                                }

                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    try {
                        if (addressJSONObject.has("farm")) {
                            farm = addressJSONObject.getString("farm");
                            if (country != null && farm != null && farm.length() > 1) {
                                if (!country.equalsIgnoreCase(farm)) {
                                    Log.i(TAG, "getPlaceNameOpenstreetmap: return farm: " + farm);
                                    return farm;
                                }

                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    try {
                        if (addressJSONObject.has("islet")) {
                            islet = addressJSONObject.getString("islet");
                            if (country != null && islet != null && islet.length() > 1) {
                                if (!country.equalsIgnoreCase(islet)) {
                                    Log.i(TAG, "getPlaceNameOpenstreetmap: return islet: " + islet);
                                    return islet;
                                }

                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    try {
                        if (addressJSONObject.has("road")) {
                            road = addressJSONObject.getString("road");
                            if (country != null && road != null && road.length() > 1) {
                                if (!country.equalsIgnoreCase(road)) {
                                    Log.i(TAG, "getPlaceNameOpenstreetmap: return road: " + road);
                                    return road;
                                }

                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    try {
                        if (addressJSONObject.has("state")) {
                            state = addressJSONObject.getString("state");
                            if (country != null && state != null && state.length() > 1) {
                                if (!country.equalsIgnoreCase(state)) {
                                    Log.i(TAG, "getPlaceNameOpenstreetmap: return state: " + state);
                                    return state;
                                }

                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                    // These fields are read only for the log line below. getString throws for each
                    // absent key, and that error is printed and ignored.
                    try {
                        municipality = addressJSONObject.getString("municipality");
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    try {
                        district = addressJSONObject.getString("district");
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    try {
                        borough = addressJSONObject.getString("borough");
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    try {
                        croft = addressJSONObject.getString("croft");
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    try {
                        subdivision = addressJSONObject.getString("subdivision");
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    try {
                        neighbourhood = addressJSONObject.getString("neighbourhood");
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    try {
                        building = addressJSONObject.getString("building");
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    try {
                        houseNumber = addressJSONObject.getString("house_number");
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    try {
                        restaurant = addressJSONObject.getString("restaurant");
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }


                    Log.i(TAG, "getPlaceNameOpenstreetmap: country: " + country
                            + "\n, state: " + state
                            + "\n, region: " + region
                            + "\n, county: " + county
                            + "\n, city: " + city
                            + "\n, island: " + island
                            + "\n, town: " + town
                            + "\n, moor: " + moor
                            + "\n, waterways: " + waterways
                            + "\n, village: " + village
                            + "\n, hamlet: " + hamlet
                            + "\n, municipality: " + municipality
                            + "\n, district: " + district
                            + "\n, borough: " + borough
                            + "\n, airport: " + airport
                            + "\n, national_park: " + nationalPark
                            + "\n, suburb: " + suburb
                            + "\n, croft: " + croft
                            + "\n, subdivision: " + subdivision
                            + "\n, farm: " + farm
                            + "\n, locality: " + locality
                            + "\n, islet: " + islet
                            + "\n, neighbourhood: " + neighbourhood
                            + "\n, getPlaceNameOpenstreetmap: building: " + building
                            + "\n, house_number: " + houseNumber
                            + "\n, road: " + road
                            + "\n, restaurant: " + restaurant
                    );

                    // No candidate qualified, so the result is the country value as given, or null
                    // when the reply had no country.
                    place = country;

                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }

        Log.i(TAG, "getPlaceNameOpenstreetmap: return country: " + place);
        return place;
    }

    /**
     * Asks the GeoNames nearby-place service, with local-language names, for the place nearest the
     * position. It returns the toponymName of the first geoname element. Any failure returns null,
     * including a failed parse or a reply with no geoname element. A geoname without a toponymName
     * gives an empty string, which getAlbumTitle rejects through its length check.
     */
    private static String getPlaceNameGeoNames(double latitude, double longitude) {
        String place = null;
        try {
            String placeNameUrl = "https://www.geonames.org/findNearbyPlaceName?lang=local&lat=" + latitude + "&lng=" + longitude;
            HttpURLConnection conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(placeNameUrl).openConnection());
            conn.setDoInput(true);
            conn.connect();
            InputStream inputStream = conn.getInputStream();
            String placeNameXml = new String(ByteStreams.toByteArray(inputStream));
            inputStream.close();

            Log.i(TAG, "getPlaceName: placeNameXml: " + placeNameXml);
            Document doc = getDomElement(placeNameXml);
            NodeList nodeList = doc.getElementsByTagName(KEY_PARENT_NODE);
            Log.i(TAG, "getPlaceName: nodeList.getLength(): " + nodeList.getLength());
            String toponymName = getValue((Element) nodeList.item(0), KEY_TOPONYM_NAME);
            Log.i(TAG, "getPlaceName: toponymName: " + toponymName);

            place = toponymName;

            conn.disconnect();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return place;
    }

    private static String getLocationNames() {
        String locationName = null;

        try {
            HttpURLConnection conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL("http://lab.example/get_location_names/").openConnection());
            conn.setDoInput(true);
            conn.connect();

            final int status = conn.getResponseCode();
            Log.i(TAG, "getLocationNames: status: " + status);
            final InputStream inputStream = (status != HttpURLConnection.HTTP_OK) ? conn.getErrorStream() : conn.getInputStream();
            String strJsonResponse = new String(ByteStreams.toByteArray(inputStream));
            Log.i(TAG, "getLocationNames: strJsonResponse: " + strJsonResponse);
            JSONObject jobject = new JSONObject(strJsonResponse);
            locationName = jobject.getString("title");
            Log.i(TAG, "getLocationNames: title, locationName: " + locationName);
            if (locationName == null) {
                locationName = jobject.getString("subtitle");
                Log.i(TAG, "getLocationNames: subtitle, locationName: " + locationName);
            }

            inputStream.close();
            conn.disconnect();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        Log.i(TAG, "getLocationNames: locationName: " + locationName);
        return locationName;
    }

    /**
     * Turns a position into a collection title. Manifest metadata picks at most one online source:
     * enable.openstreetmap takes precedence over enable.geonames. A name longer than one character
     * from that source is returned at once. Otherwise the platform Geocoder's first address, in
     * the default locale, supplies the name by the rules below. When there is no address or the
     * geocoder fails, the result is an empty string. The metadata is read again on each call, and
     * each flag defaults to false.
     */
    private static String getAlbumTitle(Context context, double latitude, double longitude, String eventType) {

        StringBuilder stringBuilder = new StringBuilder();

        boolean enableOpenstreetmap = false;
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo.metaData != null) {
                enableOpenstreetmap = applicationInfo.metaData.getBoolean("enable.openstreetmap", false);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        boolean enableGeoNames = false;
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo.metaData != null) {
                enableGeoNames = applicationInfo.metaData.getBoolean("enable.geonames", false);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (enableOpenstreetmap) {
            try {
                boolean honorLanguagePreference = false;
                try {
                    ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                    if (applicationInfo.metaData != null) {
                        honorLanguagePreference = applicationInfo.metaData.getBoolean("use.device.language", false);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                String title = getPlaceNameOpenstreetmap(latitude, longitude, honorLanguagePreference);
                if (title != null && title.length() > 1) {
                    Log.i(TAG, "getAlbumTitle: (OPENSTREETMAP) title: " + title);
                    stringBuilder.append(title);
                    return stringBuilder.toString();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else if (enableGeoNames) {
            try {
                String title = getPlaceNameGeoNames(latitude, longitude);
                if (title != null && title.length() > 1) {
                    Log.i(TAG, "getAlbumTitle: (GEONAMES) title: " + title);
                    stringBuilder.append(title);
                    return stringBuilder.toString();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        // getFromLocation blocks until the lookup ends. Within this class it is reached from tasks
        // on the getHandler thread. An IOException from the platform service ends in an empty
        // title.
        Geocoder geoCoder = new Geocoder(context,Locale.getDefault());
        try {
            List<Address> list = geoCoder.getFromLocation(latitude, longitude, 1);
            if (list != null && !list.isEmpty()) {
                Address address = list.get(0);

                boolean useLocalityForBasicEvent = false;
                try {
                    ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                    if (applicationInfo.metaData != null) {
                        useLocalityForBasicEvent = applicationInfo.metaData.getBoolean("use.locality_title.for_basic_event", false);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                Log.i(TAG, "getAlbumTitle: eventType: " + eventType + ", useLocalityForBasicEvent: " + useLocalityForBasicEvent);

                if (address != null) {
                    Log.i(TAG, "getAlbumTitle: address: " + address.toString() + ", mSubLocality: " + address.getSubLocality());
                    // With use.locality_title.for_basic_event on, location and basic collections
                    // use the first of locality, admin area, sub-admin area, sub-locality and
                    // thoroughfare that is longer than one character and differs from the country,
                    // ignoring case. If none qualifies they use the country, and other types
                    // always use the country. Example: a locality equal to the country name is
                    // skipped, and an admin area of Bavaria is used instead.
                    if (useLocalityForBasicEvent) {
                        if (eventType != null && (eventType.equals("collection_type_location") || eventType.equals("collection_type_basic"))) {
                            String title = address.getCountryName();

                            if (address.getLocality() != null && address.getLocality().length() > 1 && !address.getCountryName().equalsIgnoreCase(address.getLocality())) {
                                Log.i(TAG, "getAlbumTitle: use Locality");
                                title = address.getLocality();
                            } else if (address.getAdminArea() != null && address.getAdminArea().length() > 1 && !address.getCountryName().equalsIgnoreCase(address.getAdminArea())) {
                                Log.i(TAG, "getAlbumTitle: use AdminArea");
                                title = address.getAdminArea();
                            } else if (address.getSubAdminArea() != null && address.getSubAdminArea().length() > 1 && !address.getCountryName().equalsIgnoreCase(address.getSubAdminArea())) {
                                Log.i(TAG, "getAlbumTitle: use SubAdminArea");
                                title = address.getSubAdminArea();
                            } else if (address.getSubLocality() != null && address.getSubLocality().length() > 1 && !address.getCountryName().equalsIgnoreCase(address.getSubLocality())) {
                                Log.i(TAG, "getAlbumTitle: use SubLocality");
                                title = address.getSubLocality();
                            } else if (address.getThoroughfare() != null && address.getThoroughfare().length() > 1 && !address.getCountryName().equalsIgnoreCase(address.getThoroughfare())) {
                                Log.i(TAG, "getAlbumTitle: use Thoroughfare");
                                title = address.getThoroughfare();
                            }
                            Log.i(TAG, "getAlbumTitle: title: " + title);
                            stringBuilder.append(title);

                        } else {
                            Log.i(TAG, "getAlbumTitle: eventType: " + eventType + ", (event type is not location not basic) address.getCountryName(): " + address.getCountryName());
                            stringBuilder.append(address.getCountryName());
                        }
                    } else {
                        // Without that flag, only location collections may use the locality, and
                        // only when it is longer than one character. Every other case uses the
                        // country name.
                        if (eventType != null && eventType.equals("collection_type_location")) {
                            if (address.getLocality() != null && address.getLocality().length() > 1) {
                                Log.i(TAG, "getAlbumTitle: LOCATION EVENT - address.getLocality(): " + address.getLocality());
                                stringBuilder.append(address.getLocality());
                            } else {
                                Log.i(TAG, "getAlbumTitle: LOCATION EVENT - address.getCountryName(): " + address.getCountryName());
                                stringBuilder.append(address.getCountryName());
                            }
                        } else {
                            Log.i(TAG, "getAlbumTitle: address.getCountryName(): " + address.getCountryName());
                            stringBuilder.append(address.getCountryName());
                        }
                    }
                } else {
                    Log.i(TAG, "getAlbumTitle: address is null!");
                }

            }
        } catch (Throwable e) {
            e.printStackTrace();
        }


        Log.i(TAG, "getAlbumTitle: stringBuilder.toString(): " + stringBuilder.toString());
        return stringBuilder.toString();
    }




    /**
     * Settings parsed from the asset by loadIxriTraParameters. The initializers give the values
     * used when the asset is missing or unreadable, or when it leaves a field out.
     * defaultTitleAdapter is a fully qualified class name. createCollection, prepareCollection and
     * getAlbumTitle load that class through the context class loader and create it with
     * newInstance, so it needs an accessible no-argument constructor.
     */
    public static class CollectionEngineParameters {
        private String defaultTitleAdapter = DefaultTitleAdapter.class.getName();
        private boolean supportLastWeekendCollection = false;
        private boolean supportLastMonthCollection = false;
        private boolean supportLastYearCollection = false;

        public String getDefaultTitleAdapter() {
            return defaultTitleAdapter;
        }

        public void setDefaultTitleAdapter(String defaultTitleAdapter) {
            this.defaultTitleAdapter = defaultTitleAdapter;
        }

        public boolean isSupportLastWeekendCollection() {
            return supportLastWeekendCollection;
        }

        public void setSupportLastWeekendCollection(boolean supportLastWeekendCollection) {
            this.supportLastWeekendCollection = supportLastWeekendCollection;
        }

        public boolean isSupportLastMonthCollection() {
            return supportLastMonthCollection;
        }

        public void setSupportLastMonthCollection(boolean supportLastMonthCollection) {
            this.supportLastMonthCollection = supportLastMonthCollection;
        }

        public boolean isSupportLastYearCollection() {
            return supportLastYearCollection;
        }

        public void setSupportLastYearCollection(boolean supportLastYearCollection) {
            this.supportLastYearCollection = supportLastYearCollection;
        }

        /**
         * getTitle supplies the initial title that createCollection stores with type default.
         * getTranslatedTitle maps a key to display text; keys include TITLE_ID_LAST_WEEKEND and
         * the search and time keys of the time-based title. A null result makes the last-weekend
         * and last-month branches keep their English default.
         */
        public interface TitleAdapter {
            String getTitle(Context context);

            String getTranslatedTitle(Context context, String key);
        }

        /**
         * getTitle returns a fixed text. Its class name is the initial value of
         * defaultTitleAdapter.
         */
        public static class DefaultTitleAdapter implements CollectionMediaDescriptorDatabase.IxriTraParameters.TitleAdapter {
            @Override
            public String getTitle(Context context) {
                return "My Book";
            }
        }

        /**
         * Each call creates a new Gson instance. Malformed JSON makes Gson throw its own unchecked
         * exception, which loadIxriTraParameters catches as Exception.
         */
        public static CollectionEngineParameters fromJson(String jsonString) throws JSONException {
            Gson gson = new Gson();
            return gson.fromJson(jsonString, CollectionEngineParameters.class);
        }
    }

    private static Handler handlerBackground;
    private static HandlerThread handlerThreadBackground;

    /**
     * On first use, starts one process-wide HandlerThread and creates a Handler on its looper. The
     * method is synchronized, so callers that race on that first use share a single thread. The
     * thread is never quit in this class, so every titling and cover task posted for any
     * collection runs on it one at a time, in post order.
     */
    public static synchronized Handler getHandler() {
        if (handlerThreadBackground == null) {
            handlerThreadBackground = new HandlerThread("CollectionEngine");
            handlerThreadBackground.start();
            handlerBackground = new Handler(handlerThreadBackground.getLooper());
        }
        return handlerBackground;
    }

    /**
     * Process-wide switch for the location-SDK title branch in prepareCollection, off by default.
     * It is read when each titling task runs, not when the collection is found.
     */
    private static boolean enableDranotoLocationApi = false;

    public static boolean isEnableDranotoLocationApi() {

        Log.i(TAG, "isEnableDranotoLocationApi: enableDranotoLocationApi: " + enableDranotoLocationApi);
        return enableDranotoLocationApi;
    }

    public static void setEnableDranotoLocationApi(boolean enableDranotoLocationApi) {
        Log.i(TAG, "setEnableDranotoLocationApi: enableDranotoLocationApi: " + enableDranotoLocationApi);
        CollectionEngine.enableDranotoLocationApi = enableDranotoLocationApi;
    }

    /**
     * Process-wide switch for the time-based title, off by default. prepareCollection consults it
     * only after reverse geocoding has produced a blank name.
     */
    private static boolean enableAutoTitle = false;

    public static boolean isEnableAutoTitle() {

        Log.i(TAG, "isEnableAutoTitle: enableAutoTitle: " + enableAutoTitle);
        return enableAutoTitle;
    }

    public static void setEnableAutoTitle(boolean enableAutoTitle) {
        Log.i(TAG, "setEnableAutoTitle: enableAutoTitle: " + enableAutoTitle);
        CollectionEngine.enableAutoTitle = enableAutoTitle;
    }


}
