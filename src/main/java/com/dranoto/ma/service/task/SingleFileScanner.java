package com.dranoto.ma.service.task;

import android.content.Context;
import android.util.Log;

import com.dranoto.ma.MediaAnalyzer;
import com.dranoto.mddb.MediaDescriptorDatabase;

import java.io.File;

/**
 * One analyzer over one file. run() skips a file this analyzer completed after the file's last
 * change; otherwise it marks the file on progress, scans it and marks it completed, also when the
 * scan fails.
 */
public abstract class SingleFileScanner implements Runnable {

    private static final String TAG = SingleFileScanner.class.getSimpleName();

    private final Context context;
    private final String filePath;

    public SingleFileScanner(Context context, String filePath) {
        this.context = context;
        this.filePath = filePath;
    }

    protected Context getContext() {
        return context;
    }

    protected String getFilePath() {
        return filePath;
    }

    protected abstract void scan();

    public abstract boolean isSupported(MediaDescriptorDatabase.MediaType mediaType);

    protected abstract void setAnalyzerInfo(MediaAnalyzer.Status status);

    protected abstract String getThreadName();

    @Override
    public void run() {
        MediaAnalyzer.Status status = new MediaAnalyzer.Status(filePath);
        setAnalyzerInfo(status);
        if (MediaAnalyzer.Statuses.query(context, status) && status.getState() == MediaAnalyzer.STATE_COMPLETED
                && status.getTime() >= new File(filePath).lastModified()) {
            return;
        }
        status.setState(MediaAnalyzer.STATE_ON_PROGRESS);
        MediaAnalyzer.Statuses.insertOrUpdate(context, status);
        try {
            scan();
        } catch (Throwable t) {
            Log.w(TAG, "run: " + getClass().getSimpleName() + " failed on " + filePath, t);
        }
        status.setState(MediaAnalyzer.STATE_COMPLETED);
        MediaAnalyzer.Statuses.insertOrUpdate(context, status);
    }
}
