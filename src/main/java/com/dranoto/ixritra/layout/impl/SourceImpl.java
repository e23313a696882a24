package com.dranoto.ixritra.layout.impl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.dranoto.ixritra.layout.Source;

/** A source by id (a slot to fill), or with the bitmap it shows. */
public class SourceImpl implements Source {
    private int id;
    private DrawType drawType = DrawType.CENTER_CROP;

    @Override
    public int getId() {
        return id;
    }

    public SourceImpl setId(int id) {
        this.id = id;
        return this;
    }

    @Override
    public DrawType getDrawType() {
        return drawType;
    }

    public SourceImpl setDrawType(DrawType drawType) {
        this.drawType = drawType;
        return this;
    }

    /** Draws nothing: only a bitmap source has a picture. */
    void draw(Canvas canvas, RectF target) {
    }

    public static class BitmapSourceImpl extends SourceImpl {
        private final Bitmap bitmap;

        public BitmapSourceImpl(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        /** CENTER_CROP fills the target with the middle of the picture; FIT_CENTER shows all of it, centred. */
        @Override
        void draw(Canvas canvas, RectF target) {
            if (bitmap == null) {
                return;
            }
            float scale = getDrawType() == DrawType.FIT_CENTER
                    ? Math.min(target.width() / bitmap.getWidth(), target.height() / bitmap.getHeight())
                    : Math.max(target.width() / bitmap.getWidth(), target.height() / bitmap.getHeight());
            float width = bitmap.getWidth() * scale;
            float height = bitmap.getHeight() * scale;
            RectF placed = new RectF(target.centerX() - width / 2, target.centerY() - height / 2,
                    target.centerX() + width / 2, target.centerY() + height / 2);
            canvas.save();
            canvas.clipRect(target);
            canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), placed, new Paint(Paint.FILTER_BITMAP_FLAG));
            canvas.restore();
        }
    }
}
