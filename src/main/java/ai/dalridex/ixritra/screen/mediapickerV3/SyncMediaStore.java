/*
 * Scans the device's external image store newest first and keeps rows whose path ends in a bmp,
 * jpg, jpeg or png extension. Each kept row is saved through the MediaPicker data source with its
 * date, orientation, size and bucket name. Along the way it builds static state that outlives the
 * instance: a sorted folder list, a per-folder image count, a list of camera folders and a
 * completed flag. One static CallbackListener, if set, hears of each new folder, each saved image
 * and the end of the scan, on the thread running process(). folderList and the counts are rebuilt
 * at each start, so they are partial until completed turns true.
 */
package ai.dalridex.ixritra.screen.mediapickerV3;

import ai.dalridex.ixritra.screen.mediapicker.Media;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SyncMediaStore extends AsyncTask<Void, Void, Void> implements Runnable {
    private static final String TAG = SyncMediaStore.class.getName();

    private Context context = null;

    /**
     * Reset to false at the start of process() and set true at its end, even after a failed query.
     * Because it is static, it reflects the latest scan of any instance.
     */
    private static boolean completed=false;

    /**
     * Cleared at each scan start, then grown and re-sorted case-insensitively as folders are met.
     * getFolderList returns this same object.
     */
    private static ArrayList<String> folderList = new ArrayList<>();
    /**
     * Counts kept images per folder name. This includes folders left out of folderList by the
     * exclusion test.
     */
    private static Map<String, Integer> folderCountMap = new HashMap<>();

    /**
     * Callbacks are made synchronously from inside process(), so on the AsyncTask path they arrive
     * on the background thread.
     */
    public interface CallbackListener {
        /**
         * iIndex is the folder's position in folderList, or -1 when the exclusion test kept the
         * folder out of that list.
         */
        void onProgressUpdate(String strFolder, int iIndex);
        void onCompleted();
        void onFolderAdded(String strFolder, int iIndex);
    }
    /**
     * Single static listener: setting one replaces the previous one for every instance, and null
     * turns callbacks off.
     */
    private static CallbackListener listener;
    public static void setCallbackListener(CallbackListener l){
        listener=l;
    }

    public SyncMediaStore(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        Log.i(TAG, "doInBackground: ");

        process();

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        Log.i(TAG, "onPostExecute: ");

        super.onPostExecute(aVoid);
    }

    private void process() {
        Log.i(TAG, "process: START");
        // Reset before validation and clearing, so isCompleted reads false for the whole scan.
        completed = false;
        MediaPicker mediaPicker = MediaPicker.INSTANCE;
        mediaPicker.getDataSource(context).validate();

        startTime = System.currentTimeMillis();

        // Folders and counts are rebuilt from scratch on every scan, but folderListInCamera is not
        // cleared here and only grows.
        folderCountMap.clear();
        folderList.clear();

        Cursor cursorImage = null;
        try {

            String[] projection = {
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.DATE_TAKEN,
                    MediaStore.Images.Media.DATE_ADDED,
                    MediaStore.Images.Media.ORIENTATION,
                    MediaStore.Images.Media.WIDTH,
                    MediaStore.Images.Media.HEIGHT,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME
            };

            // Newest first by DATE_TAKEN. Rows whose date is later filled from DATE_ADDED keep the
            // place their original value gave them.
            String sSortBy = MediaStore.Images.Media.DATE_TAKEN + " DESC";

            ContentResolver cr = context.getContentResolver();
            // A null cursor skips the loop, but the method still marks completion and calls
            // onCompleted.
            cursorImage = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, sSortBy);

            if (cursorImage != null) {
                if (cursorImage.moveToFirst()) {
                    do {
                        try {
                            final String data = cursorImage.getString(cursorImage.getColumnIndex(MediaStore.Images.Media.DATA));
                            // The bucket name is stored on the record, but folder grouping below
                            // uses the parent directory of the path instead.
                            String bucket = cursorImage.getString(cursorImage.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                            long dateTaken = cursorImage.getLong(cursorImage.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));
                            long dateAdded = cursorImage.getLong(cursorImage.getColumnIndex(MediaStore.Images.Media.DATE_ADDED));
                            final int orientation = cursorImage.getInt(cursorImage.getColumnIndex(MediaStore.Images.Media.ORIENTATION));

                            int width = cursorImage.getInt(cursorImage.getColumnIndex(MediaStore.Images.Media.WIDTH));
                            int height = cursorImage.getInt(cursorImage.getColumnIndex(MediaStore.Images.Media.HEIGHT));

                            int isLandscape = 1;
                            if ((orientation == 90 || orientation == 270) ? width > height : height > width) {
                                // Portrait
                                isLandscape = 0;
                            }

                            // Only photos of supported formats are taken in
                            String extension = "";

                            // Takes the text from the last dot and lowercases it; for example,
                            // /x/IMG.JPG gives .jpg. With no dot, lastIndexOf returns -1 and
                            // substring throws, and a null path also throws. Either way the
                            // extension stays empty and the row is skipped.
                            try {
                                extension = data.substring(data.lastIndexOf("."));
                                extension = extension.toLowerCase();
                            } catch(Exception ex) {
                                Log.i(TAG, "process: error = "+ex.getMessage());
                            }

                            Log.i(TAG, "process: width: " + width + ", height: " + height + ", orientation: " + orientation + ", isLandscape: " + isLandscape+" bucket = "+bucket+" extension = "+extension);

                            // matches needs the whole extension to fit one alternative, so .jpg
                            // passes but .jpg2 and .gif do not.
                            if (extension.matches(".bmp|.jpg|.jpeg|.png")){

                                // DATE_ADDED is in seconds and DATE_TAKEN in milliseconds, so a
                                // taken date of 0 is replaced by the added time times 1000. For
                                // example, 1500000000 becomes 1500000000000.
                                if (dateTaken == 0){
                                    dateTaken = dateAdded * 1000;
                                }

                                Date date = new Date(dateTaken);
                                Log.d(TAG, "process: doInBackground: " + data + " dateTaken = " + dateTaken + " " + MediaPicker.DB_SIMPLE_DATE_FORMAT_YEAR.format(date) + " " + MediaPicker.DB_SIMPLE_DATE_FORMAT_MONTH.format(date) + " " + MediaPicker.DB_SIMPLE_DATE_FORMAT_DAY.format(date) + " " + orientation);

                                Media media = new Media()
                                        .setData(data)
                                        .setDateTaken(dateTaken)
                                        .setDateTakenYear(MediaPicker.DB_SIMPLE_DATE_FORMAT_YEAR.format(date))
                                        .setDateTakenMonth(MediaPicker.DB_SIMPLE_DATE_FORMAT_MONTH.format(date))
                                        .setDateTakenDay(MediaPicker.DB_SIMPLE_DATE_FORMAT_DAY.format(date))
                                        .setOrientation(orientation)
                                        .setIsLandscape(isLandscape)
                                        .setWidth(width)
                                        .setHeight(height)
                                        .setBucket(bucket);

                                // Stored before any folder bookkeeping, so a row that fails
                                // afterwards still has its record saved.
                                MediaPicker.INSTANCE.getDataSource(context).insertOrUpdate(media);

                                // Name of the immediate parent directory; for example,
                                // .../DCIM/Camera/a.jpg gives Camera. A null parent throws here
                                // and the row's folder is not counted.
                                String folderName = new File(data).getParentFile().getName();
                                String strStartPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;

                                // Substring match on the storage root plus each listed directory.
                                // Folders excluded here still get counts and progress callbacks
                                // below.
                                if (folderName.length() > 0 && !folderList.contains(folderName)
                                        && !data.contains(strStartPath + "d.book")
                                        && !data.contains(strStartPath + "aiBooks")
                                        && !data.contains(strStartPath + "PhoneMaker")
                                        && !data.contains(strStartPath + "ShiokBooks")
                                        && !data.contains(strStartPath + "dranotoPFCCamDemo")
                                        && !data.contains(strStartPath + "MVDroneComposer")) {
                                    Log.i(TAG, "process: folderName: " + folderName);
                                    folderList.add(folderName);
                                    Collections.sort(folderList, String.CASE_INSENSITIVE_ORDER);

                                    // Read after the sort, so this is the new folder's position at
                                    // this moment. Folders added later can shift it.
                                    int iIndex = folderList.indexOf(folderName);
                                    if (listener!=null) {
                                        listener.onFolderAdded(folderName, iIndex);
                                    }
                                }

                                // The first sighting stores 1 and each later one adds 1; for
                                // example, three kept images in Camera give 3.
                                if (folderCountMap.containsKey(folderName)) {
                                    int iCount = folderCountMap.get(folderName);
                                    iCount++;

                                    folderCountMap.put(folderName, iCount);
                                } else {
                                    folderCountMap.put(folderName,1);
                                }

                                if (listener!=null) {
                                    // Fired once per saved image, after onFolderAdded when the
                                    // folder is new. indexOf gives -1 for excluded folders.
                                    int iIndex = folderList.indexOf(folderName);
                                    listener.onProgressUpdate(folderName, iIndex);
                                }
                                // Camera folders are taken from paths containing DCIM, the
                                // separator, then Camera. The exclusion list above does not apply.
                                if (folderName.length() > 0 && !folderListInCamera.contains(folderName) && data.contains(Environment.DIRECTORY_DCIM + File.separator + "Camera")) {
                                    Log.i(TAG, "process: folderNameInCamera: " + folderName);
                                    folderListInCamera.add(folderName);
                                    Collections.sort(folderListInCamera, String.CASE_INSENSITIVE_ORDER);
                                }

                            }
                        } catch (Exception e) {
                            // A failed row is skipped, and the scan goes on with the next one.
                            e.printStackTrace();
                        }
                    } while (cursorImage.moveToNext());
                }
            }
        } catch (Exception e) {
            // A query or cursor failure ends the loop, but the method still reaches completion
            // below with what was gathered so far.
            e.printStackTrace();
        } finally {
            if (cursorImage != null) {
                cursorImage.close();
            }
        }

        for (String folder: folderList) {
            Log.i(TAG, "process: folder = "+folder+ " count = "+folderCountMap.get(folder));
        }

        // Set after the cursor is closed and before onCompleted, so a listener that checks
        // isCompleted sees true.
        completed = true;
        if (listener!=null){
            listener.onCompleted();
        }
        Log.i(TAG, "process: timeTaken: " + (System.currentTimeMillis() - startTime) + " ms");
    }

    private long startTime = 0;

    @Override
    public void run() {
        process();
    }

    private static ArrayList<String> folderListInCamera = new ArrayList<>();
    /**
     * False until the first scan finishes, and false again while any later scan runs.
     */
    public static boolean isCompleted(){
        return completed;
    }
    /**
     * Returns the live list, so a caller sees it cleared and refilled by the next scan.
     */
    public static ArrayList<String> getFolderList() {
        try {
            Log.i(TAG, "getFolderList: folderList.size: "+folderList.size());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return folderList;
    }
    /**
     * Returns the live map of folder name to kept-image count from the latest scan. A name never
     * counted gives null from get.
     */
    public static Map<String, Integer> getFolderCountMap() {
        return folderCountMap;
    }
    /**
     * Joins the camera folders in sorted order with commas and no spaces; for example, [Camera,
     * Misc] gives "Camera,Misc". An empty list gives null.
     */
    public static String getFolderListInCamera()
    {
        String strSelectedFolders = null;
        try {
            Log.i(TAG, "getFolderListInCamera: folderListInCamera.size: "+folderListInCamera.size());
            for (String strFolder: folderListInCamera) {
                if (strSelectedFolders == null) {
                    strSelectedFolders = strFolder;
                } else {
                    strSelectedFolders += "," + strFolder;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i(TAG, "getFolderListInCamera: strSelectedFolders: "+strSelectedFolders);
        return strSelectedFolders;
    }
}
