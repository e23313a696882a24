package ai.ixritra.aibooks.database;

import android.graphics.Color;
import android.graphics.RectF;

/**
 * One photo of a print project and how many prints of it. Photos are printed whole (crop 0..1), unturned, unflipped,
 * unfiltered and borderless: no screen here edits them.
 */
public class PrintItem {
    String path;
    boolean portrait = true;
    int quantity = 1;

    public PrintItem(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public RectF getCropRect() {
        return new RectF(0, 0, 1, 1);
    }

    public int getRotation() {
        return 0;
    }

    public boolean isFlip() {
        return false;
    }

    public String getFilterName() {
        return null;
    }

    public int getBorderColor() {
        return Color.WHITE;
    }

    public boolean isPortrait() {
        return portrait;
    }

    public void setPortrait(boolean portrait) {
        this.portrait = portrait;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }
}
