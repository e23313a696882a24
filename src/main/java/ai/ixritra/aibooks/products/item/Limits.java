package ai.ixritra.aibooks.products.item;

/** Page and photo counts (a minimum or a maximum). */
public class Limits {
    private int pages;
    private int photos;

    public int getPages() {
        return pages;
    }

    public int getPhotos() {
        return photos;
    }
}
