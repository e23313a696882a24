package ai.dalridex.ixritra.screen;

/** The first font list; the cover screen now lists fonts with {@link FontsAdapterV2}. */
public class FontsAdapter extends FontsAdapterV2 {

    public FontsAdapter(int selectedFontIndex, callback callback) {
        super(selectedFontIndex, callback);
    }
}
