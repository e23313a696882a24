/*
 * Draws a print's edit view or preview on top of the base EditPhotoView in fixed layers, each
 * placed against the print rectangle from getTargetBoundsMeasuredPage. From bottom to top come the
 * paper, the photo (clipped and masked to the print when not editing), the edit overlays, the
 * foreground and a solid border. Without that rectangle only the base drawing happens. Bitmaps,
 * factors and colours are set from outside; most setters redraw at once, but the surface geometry
 * setters do not and take effect at the next draw.
 */
package com.dranoto.asset.ixritra.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * EditPhotoView for one print: the paper (surface) around the photo, the photo cut to the product's mask, the
 * product's foreground over it, and while editing its crop frame, pressed mask and dashed border.
 */
public class EditPhotoViewV2 extends EditPhotoView {
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Set to DST_IN in init: it keeps what is already drawn only where its bitmap is opaque.
     */
    private final Paint maskInPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint surfacePaint = new Paint();
    private final Paint borderPaint = new Paint();
    private boolean editMode = true;
    private boolean drawBorder;
    private boolean drawDashBorder = true;
    private boolean portrait;
    private boolean rotatable;
    private boolean allowOutsideTouch = true;
    /**
     * Only version 2 shows the pressed mask bitmapCrop; the default 1 does not.
     */
    private int mopVersion = 1;
    private Bitmap bitmapCropFrame;
    private Bitmap bitmapCrop;
    private Bitmap bitmapDashBorder;
    private Bitmap bitmapForeground;
    private float foregroundScaleFactor = 1;
    private float cropFrameScaleFactor = 1;
    /**
     * Zero until set, and the paper is drawn only once both the width and the height factor are
     * above zero.
     */
    private float surfaceWidthFactor;
    private float surfaceHeightFactor;
    private float surfaceXOffset;
    private float surfaceYOffset;

    public EditPhotoViewV2(Context context) {
        super(context);
        init();
    }

    public EditPhotoViewV2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // init runs from both constructors, after the field initialisers, so every instance gets
        // the same paint setup.
        maskInPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(8);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Rect page = getTargetBoundsMeasuredPage();
        // Before the print rectangle is known, nothing this class adds is drawn.
        if (page == null) {
            super.onDraw(canvas);
            return;
        }
        if (surfaceWidthFactor > 0 && surfaceHeightFactor > 0) {
            canvas.drawRect(getSurfaceRect(page), surfacePaint);
        }
        if (editMode) {
            super.onDraw(canvas);
        } else {
            // the photo shows only inside the print, and only where the mask is opaque
            int layer = canvas.saveLayer(new RectF(page), null);
            canvas.clipRect(page);
            super.onDraw(canvas);
            if (getBitmapMask() != null) {
                canvas.drawBitmap(getBitmapMask(), null, page, maskInPaint);
            }
            canvas.restoreToCount(layer);
        }
        if (editMode) {
            // The overlays come after the photo so they sit over it. The crop frame is scaled
            // about the print's centre: factor 1.1 on a 400 x 600 print draws it 440 x 660 around
            // the same centre.
            if (mopVersion == 2 && bitmapCrop != null) {
                canvas.drawBitmap(bitmapCrop, null, page, bitmapPaint);
            }
            if (bitmapCropFrame != null) {
                canvas.drawBitmap(bitmapCropFrame, null, scaled(page, cropFrameScaleFactor), bitmapPaint);
            }
            // The dashed border shows only when its flag is on (the default) and a bitmap has been
            // set.
            if (drawDashBorder && bitmapDashBorder != null) {
                canvas.drawBitmap(bitmapDashBorder, null, page, bitmapPaint);
            }
        }
        // The foreground is drawn in both modes, above everything except the border.
        if (bitmapForeground != null) {
            canvas.drawBitmap(bitmapForeground, null, getForegroundImageRect(), bitmapPaint);
        }
        if (drawBorder) {
            // The 8 px stroke is centred on the print's edge, so half of it falls outside the
            // print.
            canvas.drawRect(page, borderPaint);
        }
    }

    /** The paper: the print area grown by the surface factors over the target factors, the print at its offsets. */
    private RectF getSurfaceRect(Rect page) {
        // The surface factors are measured against the target factors, and the offsets are
        // fractions of the paper size. A 400 x 600 print with surface width factor 1.2 over target
        // width factor 1.0 gives a 480 px wide paper, and an x offset of 0.1 puts its left edge 48
        // px left of the print.
        float width = page.width() * surfaceWidthFactor / getTargetWidthFactor();
        float height = page.height() * surfaceHeightFactor / getTargetHeightFactor();
        float left = page.left - surfaceXOffset * width;
        float top = page.top - surfaceYOffset * height;
        return new RectF(left, top, left + width, top + height);
    }

    private static RectF scaled(Rect rect, float factor) {
        // Half sizes keep the result centred on the rectangle's centre; a factor of 1 gives the
        // same rectangle as floats.
        float halfWidth = rect.width() * factor / 2;
        float halfHeight = rect.height() * factor / 2;
        return new RectF(rect.centerX() - halfWidth, rect.centerY() - halfHeight, rect.centerX() + halfWidth, rect.centerY() + halfHeight);
    }

    /** Where the foreground is drawn: the print area scaled by the foreground factor; null before layout. */
    public RectF getForegroundImageRect() {
        Rect page = getTargetBoundsMeasuredPage();
        return page == null ? null : scaled(page, foregroundScaleFactor);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Rect page = getTargetBoundsMeasuredPage();
        // With outside touches off, a down outside the print returns false, so the view does not
        // take that gesture and Android sends it none of that gesture's later events; downs inside
        // and all other events go to the base class.
        if (!allowOutsideTouch && event.getAction() == MotionEvent.ACTION_DOWN && page != null
                && !page.contains((int) event.getX(), (int) event.getY())) {
            return false;
        }
        return super.onTouchEvent(event);
    }

    /** Editing shows the crop grid, frame and borders and lets gestures move the crop; off, the print is previewed. */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        // The drawing flag and cropping are switched together, so gestures and overlays stay in
        // step.
        setEnableCropping(editMode);
    }

    public void setBorderColor(int borderColor) {
        borderPaint.setColor(borderColor);
        invalidate();
    }

    public void setDrawBorder(boolean drawBorder) {
        this.drawBorder = drawBorder;
        invalidate();
    }

    public void setDrawDashBorder(boolean drawDashBorder) {
        this.drawDashBorder = drawDashBorder;
        invalidate();
    }

    public void setPortrait(boolean portrait) {
        this.portrait = portrait;
    }

    public void setRotatable(boolean rotatable) {
        this.rotatable = rotatable;
    }

    public void setAllowOutsideTouch(boolean allowOutsideTouch) {
        this.allowOutsideTouch = allowOutsideTouch;
    }

    public void setMopVersion(int mopVersion) {
        this.mopVersion = mopVersion;
        invalidate();
    }

    public void setBitmapCropFrame(Bitmap bitmapCropFrame) {
        this.bitmapCropFrame = bitmapCropFrame;
        invalidate();
    }

    /** The pressed mask of a MOP 2 product, shown while editing. */
    public void setBitmapCrop(Bitmap bitmapCrop) {
        this.bitmapCrop = bitmapCrop;
        invalidate();
    }

    public void setBitmapDashBorder(Bitmap bitmapDashBorder) {
        this.bitmapDashBorder = bitmapDashBorder;
        invalidate();
    }

    public Bitmap getBitmapForeground() {
        return bitmapForeground;
    }

    public void setBitmapForeground(Bitmap bitmapForeground) {
        this.bitmapForeground = bitmapForeground;
        invalidate();
    }

    public void setForegroundScaleFactor(float foregroundScaleFactor) {
        this.foregroundScaleFactor = foregroundScaleFactor;
        invalidate();
    }

    public void setCropFrameScaleFactor(float cropFrameScaleFactor) {
        this.cropFrameScaleFactor = cropFrameScaleFactor;
        invalidate();
    }

    public void setSurfaceWidthFactor(float surfaceWidthFactor) {
        // Read only while drawing and no redraw is asked for, so the paper changes at the next
        // draw, for example after setSurfaceColor.
        this.surfaceWidthFactor = surfaceWidthFactor;
    }

    public void setSurfaceHeightFactor(float surfaceHeightFactor) {
        this.surfaceHeightFactor = surfaceHeightFactor;
    }

    public void setSurfaceXOffset(float surfaceXOffset) {
        this.surfaceXOffset = surfaceXOffset;
    }

    public void setSurfaceYOffset(float surfaceYOffset) {
        this.surfaceYOffset = surfaceYOffset;
    }

    public void setSurfaceColor(int surfaceColor) {
        surfacePaint.setColor(surfaceColor);
        invalidate();
    }
}
