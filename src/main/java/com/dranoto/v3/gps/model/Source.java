package com.dranoto.v3.gps.model;

/** What a print element shows, cropped, turned and flipped. */
public abstract class Source {
    public Rect crop;
    public float rotate;
    public boolean flipHorizontal;
    /** The server folder of a template asset. */
    public String folderKey;

    /** An asset the print server holds (a template's art), by its id. */
    public static class AssetSource extends Source {
        public String name;

        public AssetSource(String name) {
            this.name = name;
        }
    }

    /** A file of the phone that goes up with the order: a photo or a rendered text. */
    public static class FileSource extends Source {
        public String path;

        public FileSource(String path) {
            this.path = path;
        }
    }
}
