package ai.dalridex.ixritra.screen.mediapicker;

/** One image in the picker's data source: its path, when it was taken and its shape. */
public class Media {
    String data;
    long dateTaken;
    String dateTakenYear;
    String dateTakenMonth;
    String dateTakenDay;
    int orientation;
    int isLandscape;
    /** Null when the sync did not read it, so that an update keeps the stored value. */
    Integer width;
    Integer height;
    String bucket;

    public Media setData(String data) {
        this.data = data;
        return this;
    }

    public Media setDateTaken(long dateTaken) {
        this.dateTaken = dateTaken;
        return this;
    }

    public Media setDateTakenYear(String dateTakenYear) {
        this.dateTakenYear = dateTakenYear;
        return this;
    }

    public Media setDateTakenMonth(String dateTakenMonth) {
        this.dateTakenMonth = dateTakenMonth;
        return this;
    }

    public Media setDateTakenDay(String dateTakenDay) {
        this.dateTakenDay = dateTakenDay;
        return this;
    }

    public Media setOrientation(int orientation) {
        this.orientation = orientation;
        return this;
    }

    public Media setIsLandscape(int isLandscape) {
        this.isLandscape = isLandscape;
        return this;
    }

    public Media setWidth(int width) {
        this.width = width;
        return this;
    }

    public Media setHeight(int height) {
        this.height = height;
        return this;
    }

    public Media setBucket(String bucket) {
        this.bucket = bucket;
        return this;
    }
}
