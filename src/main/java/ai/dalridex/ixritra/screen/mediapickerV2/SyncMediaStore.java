/*
 * Scans the device's external image store, newest first by date taken, saves one record per image
 * through the MediaPicker data source, and collects parent-folder names along the way. All work
 * happens in process(), which runs on the AsyncTask background thread through doInBackground, or
 * on whatever thread calls run(). Folder names go into two static lists that outlive any one
 * instance and are never cleared here, so repeat scans only add names. getFolderList hands out the
 * live list, and getFolderListInCamera joins the second list with commas. The data source is
 * validated before the query is made.
 */
package ai.dalridex.ixritra.screen.mediapickerV2;

import ai.dalridex.ixritra.screen.mediapicker.Media;
import ai.dalridex.ixritra.screen.mediapickerV3.MediaPicker;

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

/**
 * Both the AsyncTask path and the Runnable path call the same process(), so the caller picks the
 * thread by choosing execute() or a plain Thread.
 */
public class SyncMediaStore extends AsyncTask<Void, Void, Void> implements Runnable {
    private static final String TAG = SyncMediaStore.class.getName();

    /**
     * Supplies both the data source and the content resolver, so it must stay usable until the
     * scan ends.
     */
    private Context context = null;

    /**
     * Static, so it is shared by every instance and every scan. It is re-sorted case-insensitively
     * after each add, and getFolderList returns this same object.
     */
    private static ArrayList<String> folderList = new ArrayList<>();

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
        MediaPicker mediaPicker = MediaPicker.INSTANCE;
        // The data source is validated once, before any insertOrUpdate call in the loop.
        mediaPicker.getDataSource(context).validate();

        // Start time for the duration written in the last log line.
        startTime = System.currentTimeMillis();

        Cursor cursorImage = null;
        try {

            String[] projection = {
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.DATE_TAKEN,
                    MediaStore.Images.Media.ORIENTATION,
                    MediaStore.Images.Media.WIDTH,
                    MediaStore.Images.Media.HEIGHT
            };

            // Newest first, so records are inserted in that order. Folder names are also first met
            // in that order, though folderList is re-sorted by name anyway.
            String sSortBy = MediaStore.Images.Media.DATE_TAKEN + " DESC";

            ContentResolver cr = context.getContentResolver();
            // No selection or arguments, so every external image row is read. A null cursor skips
            // the loop and leaves both lists unchanged.
            cursorImage = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, sSortBy);

            if (cursorImage != null) {
                if (cursorImage.moveToFirst()) {
                    do {
                        try {
                            final String data = cursorImage.getString(cursorImage.getColumnIndex(MediaStore.Images.Media.DATA));
                            final long dateTaken = cursorImage.getLong(cursorImage.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));
                            final int orientation = cursorImage.getInt(cursorImage.getColumnIndex(MediaStore.Images.Media.ORIENTATION));

                            int width = cursorImage.getInt(cursorImage.getColumnIndex(MediaStore.Images.Media.WIDTH));
                            int height = cursorImage.getInt(cursorImage.getColumnIndex(MediaStore.Images.Media.HEIGHT));

                            int isLandscape = 1;
                            // A 90 or 270 rotation swaps the stored width and height, so these images
                            // are portrait when stored wider than tall. Otherwise portrait means
                            // taller than wide. A square image counts as landscape, and so do
                            // 4000x3000 at 0 and 3000x4000 at 90, but 4000x3000 at 90 is portrait.
                            if ((orientation == 90 || orientation == 270) ? width > height : height > width) {
                                // Portrait
                                isLandscape = 0;
                            }

                            Log.i(TAG, "process: width: " + width + ", height: " + height + ", orientation: " + orientation + ", isLandscape: " + isLandscape);

                            // One Date feeds the year, month and day strings, each formatted with
                            // a MediaPicker pattern. DATE_TAKEN is in milliseconds, as this
                            // constructor expects.
                            Date date = new Date(dateTaken);
                            Log.d(TAG, "process: doInBackground: " + data + " " + dateTaken + " " + MediaPicker.DB_SIMPLE_DATE_FORMAT_YEAR.format(date) + " " + MediaPicker.DB_SIMPLE_DATE_FORMAT_MONTH.format(date) + " " + MediaPicker.DB_SIMPLE_DATE_FORMAT_DAY.format(date) + " " + orientation);

                            // Width and height are not stored. They serve only to work out the
                            // landscape flag.
                            Media media = new Media()
                                    .setData(data)
                                    .setDateTaken(dateTaken)
                                    .setDateTakenYear(MediaPicker.DB_SIMPLE_DATE_FORMAT_YEAR.format(date))
                                    .setDateTakenMonth(MediaPicker.DB_SIMPLE_DATE_FORMAT_MONTH.format(date))
                                    .setDateTakenDay(MediaPicker.DB_SIMPLE_DATE_FORMAT_DAY.format(date))
                                    .setOrientation(orientation)
                                    .setIsLandscape(isLandscape);

                            // Runs for every row that gets this far, before the folder checks. An
                            // image whose folder is excluded from folderList is still stored.
                            MediaPicker.INSTANCE.getDataSource(context).insertOrUpdate(media);

                            // Name of the image's immediate directory; for example,
                            // /storage/emulated/0/DCIM/Camera/a.jpg gives Camera. A path with no
                            // parent makes getParentFile null, so the row fails after its insert
                            // and its folder is not recorded.
                            String folderName = new File(data).getParentFile().getName();
                            // Root of external storage with a trailing separator. It prefixes each
                            // excluded top-level directory in the test below.
                            String strStartPath = Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator;

                            // A folder is added once, and never for images under one of the six
                            // listed top-level directories. The test is a substring match, so the
                            // prefix may appear anywhere in the path.
                            if (folderName.length() > 0 && !folderList.contains(folderName)
                                    && !data.contains(strStartPath+"d.book")
                                    && !data.contains(strStartPath+"aiBooks")
                                    && !data.contains(strStartPath+"PhoneMaker")
                                    && !data.contains(strStartPath+"ShiokBooks")
                                    && !data.contains(strStartPath+"dranotoPFCCamDemo")
                                    && !data.contains(strStartPath+"MVDroneComposer")) {
                                Log.i(TAG, "process: folderName: " + folderName);
                                folderList.add(folderName);
                                // Sorting after each add keeps the list in case-insensitive order;
                                // for example, adding b to [A, c] gives [A, b, c].
                                Collections.sort(folderList, String.CASE_INSENSITIVE_ORDER);
                            }
                            // Holds folders of images whose path contains DCIM, the separator,
                            // then Camera. Names are deduplicated and sorted the same way, and the
                            // exclusions above do not apply here.
                            if (folderName.length() > 0 && !folderListInCamera.contains(folderName) && data.contains(Environment.DIRECTORY_DCIM+File.separator+"Camera")) {
                                Log.i(TAG, "process: folderNameInCamera: " + folderName);
                                folderListInCamera.add(folderName);
                                Collections.sort(folderListInCamera, String.CASE_INSENSITIVE_ORDER);
                            }
                        } catch (Exception e) {
                            // A failed row is skipped, and the scan goes on with the next one.
                            e.printStackTrace();
                        }
                    } while (cursorImage.moveToNext());
                }
            }
        } catch (Exception e) {
            // A failure outside a row, such as of the query, ends the scan. Rows already
            // inserted and folders already collected stay.
            e.printStackTrace();
        } finally {
            if (cursorImage != null) {
                cursorImage.close();
            }
        }

        Log.i(TAG, "process: timeTaken: " + (System.currentTimeMillis() - startTime) + " ms");
    }

    /**
     * Instance field set at the start of each process() and read only in its final log line.
     */
    private long startTime = 0;

    @Override
    public void run() {
        // Does the same work as doInBackground, but on the caller's thread and without the
        // AsyncTask callbacks.
        process();
    }

    /**
     * Static like folderList, and filled only by process().
     */
    private static ArrayList<String> folderListInCamera = new ArrayList<>();
    /**
     * Returns the shared list itself, so changes a caller makes alter what later scans check for
     * duplicates.
     */
    public static ArrayList<String> getFolderList()
    {
        try {
            Log.i(TAG, "getFolderList: folderList.size: "+folderList.size());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return folderList;
    }
    /**
     * Joins the camera folders in their sorted order with commas and no spaces; for example,
     * [Camera, Misc] gives "Camera,Misc". An empty list gives null.
     */
    public static String getFolderListInCamera()
    {
        String strSelectedFolders = null;
        try {
            Log.i(TAG, "getFolderListInCamera: folderListInCamera.size: "+folderListInCamera.size());
            for (String strFolder: folderListInCamera) {
                // The first name starts the string, and each later one is appended after a comma.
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
