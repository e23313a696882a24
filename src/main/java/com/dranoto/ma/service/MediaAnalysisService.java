/*
 * Starts media analysis work on background threads in response to start commands. onStartCommand
 * either schedules the whole process to be killed, posts an AddToMediaDescriptorDatabase task for
 * the media types from getMediaTypes, or posts a ScanMedia task for one file named in the intent
 * extras. Both tasks are handed to ThreadFactory, so each command returns before any scanning
 * runs. Failures while dispatching are printed rather than thrown to the system, and onBind
 * returning null means clients cannot bind to this service.
 */
package com.dranoto.ma.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;

import com.dranoto.ma.MediaAnalyzer;
import com.dranoto.ma.service.task.AddToMediaDescriptorDatabase;
import com.dranoto.ma.service.task.ScanMedia;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.os.ThreadFactory;
import com.dranoto.videostory.utils.VideoStoryUtils;

public class MediaAnalysisService extends Service {

    private static final String TAG = MediaAnalysisService.class.getSimpleName();
    private static final String THREAD_NAME_POPULATE = "thread.name.populate";

    @Override
    public void onCreate() {
        Log.i(TAG, "::onCreate: ");
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Reads the media types from the service's "media.type.list" meta-data (pipe separated),
     * falling back to image, video and audio.
     */
    public MediaDescriptorDatabase.MediaType[] getMediaTypes()
    {
        try {
            ServiceInfo serviceInfo = getApplicationContext().getPackageManager().getServiceInfo(new ComponentName(getApplicationContext(),MediaAnalysisService.class), PackageManager.GET_META_DATA);
            if (serviceInfo.metaData!=null)
            {
                String types = serviceInfo.metaData.getString("media.type.list");
                if (types!=null)
                {
                    // The pipe is escaped because split takes a regular expression; for example
                    // "IMAGE|VIDEO" gives two names and an array of IMAGE and VIDEO.
                    String[] typeList = types.split("\\|");
                    if (typeList!=null && typeList.length>0) {
                        MediaDescriptorDatabase.MediaType[] mediaType = new MediaDescriptorDatabase.MediaType[typeList.length];
                        for (int i = 0; i < typeList.length; i++) {
                            // valueOf throws for any name that is not a MediaType constant, and
                            // the catch below then drops the whole list, so one unknown entry
                            // yields the three defaults rather than a partial array.
                            mediaType[i] = MediaDescriptorDatabase.MediaType.valueOf(typeList[i]);
                        }
                        return mediaType;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        return new MediaDescriptorDatabase.MediaType[]{MediaDescriptorDatabase.MediaType.IMAGE, MediaDescriptorDatabase.MediaType.VIDEO, MediaDescriptorDatabase.MediaType.AUDIO};
    }
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand: " + intent);
        if (VideoStoryUtils.needToKillAllServices(getApplicationContext())) {
            // Kill the process shortly after returning from this call.
            ThreadFactory.post(THREAD_NAME_POPULATE, new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "onStartCommand run: +" + Process.myPid());
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Log.d(TAG, "onStartCommand run: killing +++" + Process.myPid());
                    Process.killProcess(Process.myPid());
                    Log.d(TAG, "onStartCommand run: killing ---" + Process.myPid());
                }
            });
            Log.d(TAG, "onStartCommand: ----- going to kill");
            // START_NOT_STICKY keeps the system from recreating the service after the kill posted
            // above.
            return START_NOT_STICKY;
        }
        try {
            // The system delivers a null intent when it restarts a START_STICKY service after its
            // process died; in that case MediaAnalyzer.Statuses.updateOnProgressToCompleted is
            // called and population is posted again.
            if(intent==null){
                MediaAnalyzer.Statuses.updateOnProgressToCompleted(this);
                ThreadFactory.post(THREAD_NAME_POPULATE, new AddToMediaDescriptorDatabase(getApplicationContext(), THREAD_NAME_POPULATE, getMediaTypes()));
                return START_STICKY;
            }
            Log.d(TAG, "onStartCommand: " + intent+" "+intent.getAction());
            // A null action makes this switch throw a NullPointerException, which the catch below
            // absorbs, and unknown actions fall to default; both still return START_STICKY.
            switch (intent.getAction()) {
                case "action.populate":
                    ThreadFactory.post(THREAD_NAME_POPULATE, new AddToMediaDescriptorDatabase(getApplicationContext(), THREAD_NAME_POPULATE, getMediaTypes()));
                    break;
                case "action.media.scan":
                    String filePath = intent.getStringExtra("key.media.scan.data");
                    // Both extras are required: a missing or unknown type name makes valueOf
                    // throw, so no scan is posted.
                    MediaDescriptorDatabase.MediaType mediaType = MediaDescriptorDatabase.MediaType.valueOf(intent.getStringExtra("key.media.scan.type"));
                    ScanMedia scanMedia = new ScanMedia(getApplicationContext(), filePath, mediaType);
                    // ScanMedia supplies its own thread name, while both populate paths share
                    // THREAD_NAME_POPULATE with the kill task.
                    ThreadFactory.post(scanMedia.getThreadName(), scanMedia);
                    break;
                default:
                    break;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return START_STICKY;
    }
}
