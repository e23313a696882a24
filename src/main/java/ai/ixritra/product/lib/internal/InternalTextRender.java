package ai.ixritra.product.lib.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import ai.dalridex.ixritra.opencart.templates.TemplateUtil;
import ai.dalridex.ixritra.opencart.templates.item.Section;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Renders a cover text (title, subtitle, spine) to a transparent PNG for the print order. In local JSON
 * mode the text takes the font colour of the cover's app layout or downloaded template, else black.
 */
public class InternalTextRender {
    private static final float TEXT_SIZE = 96f;

    private static boolean localTargetFromJSON;

    public static void setLocalTargetFromJSON(boolean local) {
        localTargetFromJSON = local;
    }

    /** Writes the text in one line, as tight as its bounds, to the file. */
    public static File render(Context context, String coverTemplate, String text, File file) throws IOException {
        int color = Color.BLACK;
        Section cover = localTargetFromJSON ? TemplateUtil.getCoverSection(context, coverTemplate) : null;
        if (cover != null && cover.getFont() != null && cover.getFont().getColor() != null) {
            color = Color.parseColor(cover.getFont().getColor());
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(TEXT_SIZE);
        paint.setColor(color);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, bounds.width()), Math.max(1, bounds.height()), Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawText(text, -bounds.left, -bounds.top, paint);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
