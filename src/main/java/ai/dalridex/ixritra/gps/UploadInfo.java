package ai.dalridex.ixritra.gps;

/** The upload of one file of a cart row to its book on the print server. */
public class UploadInfo {
    private final String path;
    private boolean uploading;
    private boolean uploaded;
    private boolean cancelled;

    public UploadInfo(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public boolean isUploading() {
        return uploading;
    }

    public void setUploading(boolean uploading) {
        this.uploading = uploading;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
