package ai.dalridex.ixritra.gps;

import com.dranoto.v3.gps.model.Surface;

/**
 * The upload of one file of a cart row to its book on the print server, under a name of its own there; or of a
 * photo book's cover surface, which names the files of its elements by those names.
 */
public class UploadInfo {
    private final String path;
    private final String name;
    private final Surface cover;
    private boolean uploading;
    private boolean uploaded;
    private boolean cancelled;

    /** A file's upload (cover null), or the cover surface's (path null). */
    public UploadInfo(String path, String name, Surface cover) {
        this.path = path;
        this.name = name;
        this.cover = cover;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public Surface getCover() {
        return cover;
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
