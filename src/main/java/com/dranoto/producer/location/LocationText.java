/*
 * Mutable pair tying a media file path to its place text; both stay null until set.
 */
package com.dranoto.producer.location;

/** The place text of one media file. */
public class LocationText {
    private String mediaFilepath;
    private String textString;

    public String getMediaFilepath() {
        return mediaFilepath;
    }

    public void setMediaFilepath(String mediaFilepath) {
        this.mediaFilepath = mediaFilepath;
    }

    public String getTextString() {
        return textString;
    }

    public void setTextString(String textString) {
        this.textString = textString;
    }
}
