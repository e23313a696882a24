/*
 * Displays a bitmap inside a centred frame and, when cropping is enabled, lets the user pan and
 * pinch to choose which part of the bitmap fills that frame. The chosen region is kept in
 * sourceBounds as fractions of the bitmap size. performTransform turns a gesture into a new
 * region: it maps the region to view pixels through the current image matrix, applies the gesture
 * there, maps it back and clamps it. setMatrix then rebuilds the image matrix from that region,
 * the rotation, the flip and the measured frame via IxriTraUiEngine. onMeasure derives the frame
 * from targetBounds and the size factors, plus a page rectangle clipped to a page box, which
 * onDraw outlines with a thirds grid, an optional mask and dimming.
 */
package com.dranoto.asset.ixritra.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

import com.dranoto.asset.ixritra.ui.R;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;

public class EditPhotoView extends AppCompatImageView {
    private static final String TAG = EditPhotoView.class.getName();
    Paint paintLinePage;
    Paint paintDim;
    /**
     * Visible part of the bitmap as fractions of its width and height (0..1 when inside it);
     * performTransform multiplies it by the bitmap size, edits it in pixels and divides back.
     */
    private RectF sourceBounds;
    /**
     * Frame shape in the units onMeasure clips against a page box whose height is 1; its aspect
     * ratio sets the frame size, while its position decides how much of the page box it overlaps.
     */
    private RectF targetBounds;
    /**
     * Frame in view pixels computed by onMeasure; its width and height give setMatrix the target
     * aspect ratio and its top-left is the final translation of the image matrix.
     */
    private Rect targetBoundsMeasured;
    /**
     * Part of targetBoundsMeasured that lies inside the page box, in view pixels; onDraw outlines
     * this rectangle and dims around it.
     */
    private Rect targetBoundsMeasuredPage;
    private boolean flip = false;
    /**
     * Degrees; rotate keeps it in [0, 360) in steps of 90, while setUserRotation stores any value
     * as given.
     */
    private float userRotation = 0;
    Paint paintBoxPage;
    Paint paintSelection;
    private boolean enableCropping = false;
    /**
     * Largest share of the view width the frame may take; onMeasure shrinks the frame further if
     * the height factor would be exceeded.
     */
    private float targetWidthFactor = 0.85f;
    private float targetHeightFactor = 0.85f;
    private Bitmap bitmap; //original image
    /**
     * Smallest allowed region, as fractions of the bitmap size; only its width and height are
     * read. It is empty by default, so pinch has no lower limit until setMinSourceRect is called.
     */
    private RectF minSourceRect = new RectF();
    /**
     * Set after setMatrix's first full run, so the engine-prepared region replaces sourceBounds
     * once and later calls keep the user's edits.
     */
    private boolean isUpdatedSourceRect = false;
    private Callback callback;
    private boolean drawGrid;
    private Bitmap bitmapMask;
    Paint maskPaint;
    /**
     * Becomes true on the first touch while cropping is enabled; only setUpdated clears it.
     */
    private boolean isUpdated;

    public Bitmap getBitmapMask() {
        return bitmapMask;
    }

    public void setBitmapMask(Bitmap bitmapMask) {
        this.bitmapMask = bitmapMask;
    }

    public boolean isUpdated() {
        return isUpdated;
    }

    public void setUpdated(boolean updated) {
        isUpdated = updated;
    }

    /**
     * Builds the same paints as the other constructors; with no attributes to read, the hard-coded
     * colours and widths stay in effect.
     */
    public EditPhotoView(Context context) {
        super(context);
        maskPaint = new Paint();
        maskPaint.setColor(Color.BLACK);
        maskPaint.setStyle(Paint.Style.FILL);

        paintBoxPage = new Paint();
        paintBoxPage.setColor(Color.WHITE);
        paintBoxPage.setStyle(Paint.Style.STROKE);
        paintBoxPage.setStrokeWidth(8);
        paintSelection = new Paint();
        paintSelection.setColor(Color.parseColor("#0AC0CA"));
        paintSelection.setStyle(Paint.Style.STROKE);
        paintSelection.setStrokeWidth(10);
        paintLinePage = new Paint();
        paintLinePage.setColor(Color.WHITE);
        paintLinePage.setStyle(Paint.Style.STROKE);
        paintLinePage.setStrokeWidth(5);
        paintDim = new Paint();
        paintDim.setColor(Color.argb(128, 0, 0, 0));
        paintDim.setStyle(Paint.Style.FILL);
        drawGrid = true;
        init(context, null);
    }

    /**
     * Paints must exist before init, because init reads their stroke widths as attribute defaults
     * and overwrites colours and widths from XML.
     */
    public EditPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paintBoxPage = new Paint();
        paintBoxPage.setColor(Color.WHITE);
        paintBoxPage.setStyle(Paint.Style.STROKE);
        paintBoxPage.setStrokeWidth(8);
        paintSelection = new Paint();
        paintSelection.setColor(Color.parseColor("#0AC0CA"));
        paintSelection.setStyle(Paint.Style.STROKE);
        paintSelection.setStrokeWidth(10);
        paintLinePage = new Paint();
        paintLinePage.setColor(Color.WHITE);
        paintLinePage.setStyle(Paint.Style.STROKE);
        paintLinePage.setStrokeWidth(5);
        paintDim = new Paint();
        paintDim.setColor(Color.argb(128, 0, 0, 0));
        paintDim.setStyle(Paint.Style.FILL);
        maskPaint = new Paint();
        maskPaint.setColor(Color.BLACK);
        maskPaint.setStyle(Paint.Style.FILL);
        drawGrid = true;
        init(context, attrs);
    }

    public EditPhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paintBoxPage = new Paint();
        paintBoxPage.setColor(Color.WHITE);
        paintBoxPage.setStyle(Paint.Style.STROKE);
        paintBoxPage.setStrokeWidth(8);
        paintSelection = new Paint();
        paintSelection.setColor(Color.parseColor("#0AC0CA"));
        paintSelection.setStyle(Paint.Style.STROKE);
        paintSelection.setStrokeWidth(10);
        paintLinePage = new Paint();
        paintLinePage.setColor(Color.WHITE);
        paintLinePage.setStyle(Paint.Style.STROKE);
        paintLinePage.setStrokeWidth(5);
        paintDim = new Paint();
        paintDim.setColor(Color.argb(128, 0, 0, 0));
        paintDim.setStyle(Paint.Style.FILL);
        maskPaint = new Paint();
        maskPaint.setColor(Color.BLACK);
        maskPaint.setStyle(Paint.Style.FILL);
        drawGrid = true;
        init(context, attrs);
    }

    /**
     * Applies XML overrides, then wires the two detectors that onTouchEvent feeds; both detectors
     * send every change through performTransform.
     */
    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(
                    attrs,
                    R.styleable.EditPhotoView,
                    0, 0);

            int lineColor = a.getColor(R.styleable.EditPhotoView_lineColor, Color.WHITE);
            int dimColor = a.getColor(R.styleable.EditPhotoView_dimColor, Color.argb(128, 0, 0, 0));
            // Defaults are the current stroke widths, so an absent attribute keeps 8 for the box
            // and 5 for the lines.
            float boxStrokeWidth = a.getDimension(R.styleable.EditPhotoView_boxStrokeWidth, paintBoxPage.getStrokeWidth());
            float lineStrokeWidth = a.getDimension(R.styleable.EditPhotoView_lineStrokeWidth, paintLinePage.getStrokeWidth());
            targetWidthFactor = a.getFloat(R.styleable.EditPhotoView_targetWidthFactor, 0.85f);
            targetHeightFactor = a.getFloat(R.styleable.EditPhotoView_targetHeightFactor, 0.85f);

            paintBoxPage.setColor(lineColor);
            paintBoxPage.setStrokeWidth(boxStrokeWidth);
            paintLinePage.setColor(lineColor);
            paintLinePage.setStrokeWidth(lineStrokeWidth);
            paintDim.setColor(dimColor);
            // The TypedArray must not be read after recycling, so all values are taken above.
            a.recycle();
        }

        setLayerType(LAYER_TYPE_SOFTWARE, null);

        scaleGestureDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                Log.d(TAG, "onScale: ");
                Matrix matrix = new Matrix();
                // The factor is previous span over current span, so spreading fingers gives a
                // factor below 1 and shrinks the source region around the focus: previous 200 and
                // current 250 give 0.8, a region 20% smaller.
                matrix.setScale(detector.getPreviousSpan() / detector.getCurrentSpan(), detector.getPreviousSpan() / detector.getCurrentSpan(), detector.getFocusX(), detector.getFocusY());
                // false selects the resize branch, which enforces the minimum size and refits the
                // region inside the bitmap.
                performTransform(matrix, false);
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                Log.d(TAG, "onScaleBegin: ");
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                Log.d(TAG, "onScaleEnd: ");
            }
        });

        gestureDetector = new GestureDetector(getContext(), new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                Log.d(TAG, "onDown: ");
                // Returning true claims the down event, so GestureDetector keeps receiving the
                // rest of the gesture and can report scrolls.
                return true;
            }

            @Override
            public void onShowPress(MotionEvent e) {
                Log.d(TAG, "onShowPress: ");
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                Log.d(TAG, "onSingleTapUp: ");
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                Matrix matrix = new Matrix();
                // distanceX and distanceY are the last position minus the current one, so the
                // region moves opposite to the finger in view space.
                matrix.setTranslate(distanceX, distanceY);
                // true selects the pan branch, which only slides the region back inside the bitmap
                // without resizing it.
                performTransform(matrix, true);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                Log.d(TAG, "onLongPress: ");
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                Log.d(TAG, "onFling: ");
                return false;
            }
        });
    }

    /**
     * Applies a view-space gesture matrix to the visible region and stores the result as the new
     * sourceBounds. It does nothing without a bitmap; an exception thrown before the final
     * assignment is printed and leaves sourceBounds as it was.
     */
    private void performTransform(Matrix matrix, boolean scroll) {
        try {
            if (bitmap != null) {
                int sourceWidth = bitmap.getWidth();
                int sourceHeight = bitmap.getHeight();
                // Works on a copy so sourceBounds changes only once the computation completes;
                // fractions become bitmap pixels, e.g. 0.25 of a 4000-pixel width is 1000.
                RectF targetPhotoSourceRectF = new RectF(sourceBounds);
                targetPhotoSourceRectF.left = targetPhotoSourceRectF.left * sourceWidth;
                targetPhotoSourceRectF.top = targetPhotoSourceRectF.top * sourceHeight;
                targetPhotoSourceRectF.right = targetPhotoSourceRectF.right * sourceWidth;
                targetPhotoSourceRectF.bottom = targetPhotoSourceRectF.bottom * sourceHeight;

                // Mapping forward through the current image matrix puts the region in view pixels,
                // where the gesture matrix was built.
                Matrix temp = getImageMatrix();
                temp.mapRect(targetPhotoSourceRectF);
                matrix.mapRect(targetPhotoSourceRectF);

                // Inverting the same, unchanged image matrix returns to bitmap pixels, so only the
                // gesture's effect remains.
                temp = new Matrix();
                getImageMatrix().invert(temp);
                temp.mapRect(targetPhotoSourceRectF);

                if (scroll) {
                    // Each edge check slides without resizing; when the region is larger than the
                    // bitmap in one direction, the right or bottom check runs last and leaves the
                    // region aligned to that edge.
                    if (targetPhotoSourceRectF.left < 0) {
                        targetPhotoSourceRectF.offset(-targetPhotoSourceRectF.left, 0);
                    }
                    if (targetPhotoSourceRectF.top < 0) {
                        targetPhotoSourceRectF.offset(0, -targetPhotoSourceRectF.top);
                    }
                    if (targetPhotoSourceRectF.right > sourceWidth) {
                        targetPhotoSourceRectF.offset(sourceWidth - targetPhotoSourceRectF.right, 0);
                    }
                    if (targetPhotoSourceRectF.bottom > sourceHeight) {
                        targetPhotoSourceRectF.offset(0, sourceHeight - targetPhotoSourceRectF.bottom);
                    }
                } else {
                    boolean isDpiLimitReached = false;
                    //Some boundary like DPI limit reached
                    if (targetPhotoSourceRectF.width() < minSourceRect.width() * sourceWidth) {
                        Log.d(TAG, "performTransform: <<w< ");
                        float centerX = targetPhotoSourceRectF.centerX();
                        targetPhotoSourceRectF.left = centerX - minSourceRect.width() / 2 * sourceWidth;
                        targetPhotoSourceRectF.right = centerX + minSourceRect.width() / 2 * sourceWidth;
                        isDpiLimitReached = true;
                    }
                    if (targetPhotoSourceRectF.height() < minSourceRect.height() * sourceHeight) {
                        Log.d(TAG, "performTransform: <<h< ");
                        float centerY = targetPhotoSourceRectF.centerY();
                        targetPhotoSourceRectF.top = centerY - minSourceRect.height() / 2 * sourceHeight;
                        targetPhotoSourceRectF.bottom = centerY + minSourceRect.height() / 2 * sourceHeight;
                        isDpiLimitReached = true;
                    }
                    // With a callback the whole pinch step is discarded, skipping setMatrix and
                    // the zoom callback; without one the region stays at the enlarged minimum and
                    // processing continues.
                    if (isDpiLimitReached && callback != null) {
                        callback.onDpiLimitReached();
                        return; //early return, don't apply scale result
                    }

                    // Scales uniformly about the right edge so left lands on 0 and the aspect
                    // ratio is kept: left -20 and right 180 give factor 180/200 = 0.9, width 180
                    // and left 0. Height shrinks by the same factor about its centre.
                    if (targetPhotoSourceRectF.left < 0) {
                        Matrix scaleScroll = new Matrix();
                        scaleScroll.setScale((targetPhotoSourceRectF.width() + targetPhotoSourceRectF.left) / targetPhotoSourceRectF.width(),
                                (targetPhotoSourceRectF.width() + targetPhotoSourceRectF.left) / targetPhotoSourceRectF.width(),
                                targetPhotoSourceRectF.right, targetPhotoSourceRectF.centerY());
                        scaleScroll.mapRect(targetPhotoSourceRectF);
                    }
                    // Same refit about the left edge for overflow past the bitmap width.
                    if (targetPhotoSourceRectF.right > sourceWidth) {
                        Matrix scaleScroll = new Matrix();
                        scaleScroll.setScale((targetPhotoSourceRectF.width() + (sourceWidth - targetPhotoSourceRectF.right)) / targetPhotoSourceRectF.width(),
                                (targetPhotoSourceRectF.width() + (sourceWidth - targetPhotoSourceRectF.right)) / targetPhotoSourceRectF.width(),
                                targetPhotoSourceRectF.left, targetPhotoSourceRectF.centerY());
                        scaleScroll.mapRect(targetPhotoSourceRectF);
                    }
                    // Vertical overflow is fitted about the bottom edge and the horizontal centre,
                    // again shrinking both sides by one factor.
                    if (targetPhotoSourceRectF.top < 0) {
                        Matrix scaleScroll = new Matrix();
                        scaleScroll.setScale((targetPhotoSourceRectF.height() + targetPhotoSourceRectF.top) / targetPhotoSourceRectF.height(),
                                (targetPhotoSourceRectF.height() + targetPhotoSourceRectF.top) / targetPhotoSourceRectF.height(),
                                targetPhotoSourceRectF.centerX(), targetPhotoSourceRectF.bottom);
                        scaleScroll.mapRect(targetPhotoSourceRectF);
                    }
                    // Overflow past the bitmap height is fitted about the top edge in the same
                    // way.
                    if (targetPhotoSourceRectF.bottom > sourceHeight) {
                        Matrix scaleScroll = new Matrix();
                        scaleScroll.setScale((targetPhotoSourceRectF.height() + (sourceHeight - targetPhotoSourceRectF.bottom)) / targetPhotoSourceRectF.height(),
                                (targetPhotoSourceRectF.height() + (sourceHeight - targetPhotoSourceRectF.bottom)) / targetPhotoSourceRectF.height(),
                                targetPhotoSourceRectF.centerX(), targetPhotoSourceRectF.top);
                        scaleScroll.mapRect(targetPhotoSourceRectF);
                    }
                }
                // Back to fractions of the bitmap size, the form in which sourceBounds is stored.
                targetPhotoSourceRectF.left = targetPhotoSourceRectF.left / sourceWidth;
                targetPhotoSourceRectF.top = targetPhotoSourceRectF.top / sourceHeight;
                targetPhotoSourceRectF.right = targetPhotoSourceRectF.right / sourceWidth;
                targetPhotoSourceRectF.bottom = targetPhotoSourceRectF.bottom / sourceHeight;
                sourceBounds = targetPhotoSourceRectF;

                // The image matrix is rebuilt from the new region before the zoom listener is
                // told.
                setMatrix();
                if (zoomCallback != null)
                    zoomCallback.onZoomChanged();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Notified after each applied pan or pinch.
     */
    public interface ZoomCallback {
        void onZoomChanged();
    }
    private ZoomCallback zoomCallback;
    /**
     * Notified when a pinch would make the region smaller than minSourceRect; that pinch is then
     * ignored.
     */
    public interface Callback {
        void onDpiLimitReached();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (targetBounds != null) {
            // Width first: a 1000x800 view with factors 0.85 and targetBounds 2:1 gives 850x425;
            // with 1:2 the height 1700 exceeds 680, so the height becomes 680 and the width 340.
            int photoWidth = (int) (getMeasuredWidth() * targetWidthFactor);
            int photoHeight = (int) (targetBounds.height() / targetBounds.width() * photoWidth);
            if (photoHeight > getMeasuredHeight() * targetHeightFactor) {
                photoHeight = (int) (getMeasuredHeight() * targetHeightFactor);
                // The recomputed width keeps the aspect ratio; the centring below halves with
                // integer division, so an odd size loses a pixel and a height of 425 becomes 424.
                photoWidth = (int) (targetBounds.width() / targetBounds.height() * photoHeight);
            }

            // photo frame in view pixels, centered in the view
            targetBoundsMeasured = new Rect(
                    getMeasuredWidth() / 2 - photoWidth / 2,
                    getMeasuredHeight() / 2 - photoHeight / 2,
                    getMeasuredWidth() / 2 + photoWidth / 2,
                    getMeasuredHeight() / 2 + photoHeight / 2
            );

            //////////////////////// photo frame with page
            RectF targetBoundsMeasuredPage = new RectF(targetBounds);
            // Clip a copy of targetBounds to the page box: left and top at 0, right at
            // pageAspectRatio, bottom at 1.
            if (targetBoundsMeasuredPage.left < 0)
                targetBoundsMeasuredPage.left = 0;
            if (targetBoundsMeasuredPage.top < 0)
                targetBoundsMeasuredPage.top = 0;
            // The page box width defaults to 2.0 and becomes twice the engine parameters' page
            // aspect ratio when they exist; any failure reading them keeps the default.
            float pageAspectRatio = 2.0f;
            try {
                if(IxriTraUiEngine.getInstance().getIxriTra() != null && IxriTraUiEngine.getInstance().getIxriTra().getIxriTraParameters() != null) {
                    if (IxriTraUiEngine.getInstance().getIxriTra().getIxriTraParameters() != null)
                        pageAspectRatio = 2 * IxriTraUiEngine.getInstance().getIxriTra().getIxriTraParameters().getPageAspectRatio();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            if (targetBoundsMeasuredPage.right > pageAspectRatio)
                targetBoundsMeasuredPage.right = pageAspectRatio;
            if (targetBoundsMeasuredPage.bottom > 1)
                targetBoundsMeasuredPage.bottom = 1;

            // Express the clipped box as fractions of targetBounds: targetBounds (-0.1,0,2.1,1)
            // with page width 2 clips to (0,0,2,1) and becomes about (0.045,0,0.955,1).
            targetBoundsMeasuredPage.offset(-targetBounds.left, -targetBounds.top);
            targetBoundsMeasuredPage.left = targetBoundsMeasuredPage.left / (targetBounds.width());
            targetBoundsMeasuredPage.right = targetBoundsMeasuredPage.right / (targetBounds.width());
            targetBoundsMeasuredPage.top = targetBoundsMeasuredPage.top / (targetBounds.height());
            targetBoundsMeasuredPage.bottom = targetBoundsMeasuredPage.bottom / (targetBounds.height());

            this.targetBoundsMeasuredPage = new Rect();
            // Scale the fractions into the frame: for an 850-pixel frame starting at 75, 0.045
            // gives a left edge of 75 + 38 = 113.
            this.targetBoundsMeasuredPage.left = (int) (targetBoundsMeasured.left + targetBoundsMeasuredPage.left * targetBoundsMeasured.width());
            this.targetBoundsMeasuredPage.top = (int) (targetBoundsMeasured.top + targetBoundsMeasuredPage.top * targetBoundsMeasured.height());
            this.targetBoundsMeasuredPage.right = (int) (targetBoundsMeasured.left + targetBoundsMeasuredPage.right * targetBoundsMeasured.width());
            this.targetBoundsMeasuredPage.bottom = (int) (targetBoundsMeasured.top + targetBoundsMeasuredPage.bottom * targetBoundsMeasured.height());
            Log.i(TAG, "onMeasure: " + targetBounds + " " + targetBoundsMeasuredPage + " " + this.targetBoundsMeasured + " " + this.targetBoundsMeasuredPage);
            //////////////////////// /photo frame with page
        } else {
            // Without targetBounds the frame and the page rectangle both cover the whole view.
            targetBoundsMeasured = new Rect(0, 0, getMeasuredWidth(), getMeasuredHeight());
            targetBoundsMeasuredPage = new Rect(targetBoundsMeasured);
        }
        // Runs on every measure so the image matrix follows the frame size.
        setMatrix();
    }

    /**
     * Needs a bitmap, a region and a measured frame; if any is missing, the current image matrix
     * stays as it is. The target aspect ratio is the frame's width over its height.
     */
    private void setMatrix() {
        if (sourceBounds != null && bitmap != null && targetBoundsMeasured != null) {
            float targetAspectRatio = 1.0f * targetBoundsMeasured.width() / targetBoundsMeasured.height();
            RectF sourceRect = IxriTraUiEngine.prepareSourceRect(sourceBounds, bitmap.getWidth(), bitmap.getHeight(), userRotation, targetAspectRatio);
            // Only the first full run writes the engine-prepared region back into sourceBounds;
            // later calls still build the matrix from a prepared copy but keep sourceBounds as the
            // user left it.
            if (!isUpdatedSourceRect) {
                Log.i(TAG, "setMatrix: sourceBounds: " + sourceRect);
                setSourceBounds(sourceRect);
                isUpdatedSourceRect = true;
            }

            Matrix matrix = IxriTraUiEngine.prepareMatrix(sourceRect, bitmap.getWidth(), bitmap.getHeight(), userRotation, flip, targetBoundsMeasured.width(), targetBoundsMeasured.height());
            // prepareMatrix works in frame-local pixels; this shift places the result at the
            // frame's position in the view.
            matrix.postTranslate(targetBoundsMeasured.left, targetBoundsMeasured.top);
            setImageMatrix(matrix);
        }
    }

    /** The print area in view pixels, once measured. */
    public Rect getTargetBoundsMeasuredPage() {
        return targetBoundsMeasuredPage;
    }

    public RectF getSourceBounds() {
        return sourceBounds;
    }

    /**
     * Stores the region without rebuilding the matrix; the change shows at the next setMatrix
     * call, from a setter, a gesture or a measure.
     */
    public void setSourceBounds(RectF sourceBounds) {
        this.sourceBounds = sourceBounds;
    }

    public RectF getTargetBounds() {
        return targetBounds;
    }

    public void setTargetBounds(RectF targetBounds) {
        // requestLayout leads to onMeasure, which recomputes both frames and the matrix.
        this.targetBounds = targetBounds;
        requestLayout();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // Stored before the super call so setMatrix sees the new bitmap and its size.
        this.bitmap = bm;
        super.setImageBitmap(bm);
        setMatrix();
    }

    public boolean isFlip() {
        return flip;
    }

    public void setFlip(boolean flip) {
        this.flip = flip;
        setMatrix();
    }

    public void flip() {
        this.flip = !this.flip;
        setMatrix();
    }

    public float getUserRotation() {
        return userRotation;
    }

    public void setUserRotation(float userRotation) {
        this.userRotation = userRotation;
        setMatrix();
    }

    /**
     * Steps by 90 degrees, backwards when not flipped and forwards when flipped, wrapping into [0,
     * 360): 0 unflipped gives 270, and 270 flipped gives 360, wrapped to 0.
     */
    public void rotate() {
        if (flip) {
            float nextUserRotation = getUserRotation() + 90;
            if (nextUserRotation >= 360)
                nextUserRotation -= 360;
            setUserRotation(nextUserRotation);
        } else {
            float nextUserRotation = getUserRotation() - 90;
            if (nextUserRotation < 0)
                nextUserRotation += 360;
            setUserRotation(nextUserRotation);
        }
    }

    private ScaleGestureDetector scaleGestureDetector;
    private GestureDetector gestureDetector;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While cropping, every event marks the view updated, reports a crop edit to the engine
        // and feeds both detectors; the scale detector's result is ignored and the gesture
        // detector's result decides whether the event is consumed.
        if (enableCropping) {
            if(!isUpdated()) {
                setUpdated(true);
            }
            scaleGestureDetector.onTouchEvent(event);
            IxriTraUiEngine.getInstance().updateUserEditStatusToSaved(getContext(), "crop photo");

            return gestureDetector.onTouchEvent(event);
        } else {
            // Outside cropping the normal image view handling applies and no transform happens.
            return super.onTouchEvent(event);
        }
    }

    public void setEnableCropping(boolean enableCropping) {
        this.enableCropping = enableCropping;
        // Redraw so the grid, mask and dimming appear or disappear at once.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Overlays need cropping to be on and a measured page rectangle.
        if (enableCropping) {
            if (targetBoundsMeasuredPage != null) {
                if(drawGrid) {
                    canvas.drawRect(targetBoundsMeasuredPage, paintBoxPage);
                    canvas.drawLine(targetBoundsMeasuredPage.left, targetBoundsMeasuredPage.top + targetBoundsMeasuredPage.height() / 3, targetBoundsMeasuredPage.right, targetBoundsMeasuredPage.top + targetBoundsMeasuredPage.height() / 3, paintLinePage);
                    canvas.drawLine(targetBoundsMeasuredPage.left, targetBoundsMeasuredPage.top + targetBoundsMeasuredPage.height() * 2 / 3, targetBoundsMeasuredPage.right, targetBoundsMeasuredPage.top + targetBoundsMeasuredPage.height() * 2 / 3, paintLinePage);
                    canvas.drawLine(targetBoundsMeasuredPage.left + targetBoundsMeasuredPage.width() / 3, targetBoundsMeasuredPage.top, targetBoundsMeasuredPage.left + targetBoundsMeasuredPage.width() / 3, targetBoundsMeasuredPage.bottom, paintLinePage);
                    canvas.drawLine(targetBoundsMeasuredPage.left + targetBoundsMeasuredPage.width() * 2 / 3, targetBoundsMeasuredPage.top, targetBoundsMeasuredPage.left + targetBoundsMeasuredPage.width() * 2 / 3, targetBoundsMeasuredPage.bottom, paintLinePage);
                    // Dims the four areas outside the box, each stopping half a stroke width
                    // outside the page rectangle so the dim does not cover the outline; the top
                    // and bottom bands span the full width, the side bands only the box height.
                    canvas.drawRect(0, 0, getMeasuredWidth(), targetBoundsMeasuredPage.top - paintBoxPage.getStrokeWidth() / 2, paintDim);
                    canvas.drawRect(0, 0 + targetBoundsMeasuredPage.bottom + paintBoxPage.getStrokeWidth() / 2, getMeasuredWidth(), getMeasuredHeight(), paintDim);
                    canvas.drawRect(0, targetBoundsMeasuredPage.top - paintBoxPage.getStrokeWidth() / 2, targetBoundsMeasuredPage.left - paintBoxPage.getStrokeWidth() / 2, targetBoundsMeasuredPage.bottom + paintBoxPage.getStrokeWidth() / 2, paintDim);
                    canvas.drawRect(targetBoundsMeasuredPage.right + paintBoxPage.getStrokeWidth() / 2, targetBoundsMeasuredPage.top - paintBoxPage.getStrokeWidth() / 2, getMeasuredWidth(),
                            targetBoundsMeasuredPage.bottom + paintBoxPage.getStrokeWidth() / 2, paintDim);
                }
                if(bitmapMask != null) {
                    // draw the mask over the page frame and dim everything outside it
                    canvas.drawBitmap(bitmapMask, null, targetBoundsMeasuredPage, maskPaint);
                    canvas.drawRect(0, 0, getMeasuredWidth(), targetBoundsMeasuredPage.top, paintDim);
                    canvas.drawRect(0, targetBoundsMeasuredPage.bottom, getMeasuredWidth(), getMeasuredHeight(), paintDim);
                    canvas.drawRect(0, targetBoundsMeasuredPage.top, targetBoundsMeasuredPage.left, targetBoundsMeasuredPage.bottom, paintDim);
                    canvas.drawRect(targetBoundsMeasuredPage.right, targetBoundsMeasuredPage.top, getMeasuredWidth(), targetBoundsMeasuredPage.bottom, paintDim);
                }
            }
        }
        // The selection outline is drawn whether or not cropping is on.
        if (isSelected()) {
            canvas.drawRect(targetBoundsMeasuredPage, paintSelection);
        }
    }

    public boolean isDrawGrid() {
        return drawGrid;
    }

    public void setDrawGrid(boolean drawGrid) {
        // Does not invalidate, so the change appears at the next redraw.
        this.drawGrid = drawGrid;
    }

    public EditPhotoView setCallback(Callback callback) {
        this.callback = callback;
        return EditPhotoView.this;
    }

    /**
     * Fractions of the bitmap size, of which only the width and height are used; returns this for
     * chaining.
     */
    public EditPhotoView setMinSourceRect(RectF minSourceRect) {
        this.minSourceRect = minSourceRect;
        return this;
    }

    public EditPhotoView setZoomCallback(ZoomCallback zoomCallback) {
        this.zoomCallback = zoomCallback;
        return EditPhotoView.this;
    }

    public float getTargetWidthFactor() {
        return targetWidthFactor;
    }

    public float getTargetHeightFactor() {
        return targetHeightFactor;
    }

    /**
     * Read only in onMeasure, so a new value applies at the next layout.
     */
    public void setTargetWidthFactor(float targetWidthFactor) {
        this.targetWidthFactor = targetWidthFactor;
    }

    public void setTargetHeightFactor(float targetHeightFactor) {
        this.targetHeightFactor = targetHeightFactor;
    }
}
