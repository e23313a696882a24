package com.dranoto.asset.ixritra.ui.engine;

/** The UI state of the book being edited; here, the listener told how template downloads go. */
public class IxriTraUiEngine {

    /** Told when a template download starts, progresses (percent, from the download thread), ends or fails. */
    public interface DownloadTemplateAdapter {
        void onStartedDownload(String templateId);

        void onProgressDownload(String templateId, int progress);

        void onFinishedDownload(String templateId);

        void onErrorDownload(String templateId, int errorCode);
    }

    /** Passed to {@link DownloadTemplateAdapter#onErrorDownload} as its ordinal. */
    public enum DownloadTemplateErrorCode {
        NO_INTERNET, UNKNOWN
    }

    private static final IxriTraUiEngine instance = new IxriTraUiEngine();

    private DownloadTemplateAdapter downloadTemplateAdapter;

    public static IxriTraUiEngine getInstance() {
        return instance;
    }

    public DownloadTemplateAdapter getDownloadTemplateAdapter() {
        return downloadTemplateAdapter;
    }

    public void setDownloadTemplateAdapter(DownloadTemplateAdapter downloadTemplateAdapter) {
        this.downloadTemplateAdapter = downloadTemplateAdapter;
    }
}
