package com.dranoto.common.media.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.ExifInterface;

/** Image files decoded at the size a job needs, turned upright as their EXIF orientation says. */
public class MediaUtils {

    private static final int ANALYSIS_SIZE = 256;
    private static final int PREVIEW_SIZE = 1024;

    /** The image's size as shown (after the EXIF rotation), without decoding its pixels. */
    public static RectF decodeImageFileForSize(Context context, String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        int rotation = getExifRotation(filePath);
        if (rotation == 90 || rotation == 270) {
            return new RectF(0, 0, options.outHeight, options.outWidth);
        }
        return new RectF(0, 0, options.outWidth, options.outHeight);
    }

    /** A small copy for analysis (long edge at least 256 px), or null when the file does not decode. */
    public static Bitmap getImage(Context context, String filePath) {
        return decode(filePath, ANALYSIS_SIZE);
    }

    /** A copy for the screen (long edge at least 1024 px), auto-levelled when autoCorrect is set. */
    public static Bitmap getImage(Context context, String filePath, boolean autoCorrect) {
        Bitmap bitmap = decode(filePath, PREVIEW_SIZE);
        return autoCorrect ? autoCorrect(bitmap) : bitmap;
    }

    /** A copy whose long edge is at least the target width, auto-levelled when autoCorrect is set. */
    public static Bitmap getImageForRendering(Context context, String filePath, boolean autoCorrect, int width) {
        Bitmap bitmap = decode(filePath, width);
        return autoCorrect ? autoCorrect(bitmap) : bitmap;
    }

    /** The EXIF orientation in degrees clockwise, 0 when the file has none. */
    public static int getExifRotation(String filePath) {
        try {
            return getExifRotation(new ExifInterface(filePath));
        } catch (Exception e) {
            return 0;
        }
    }

    /** The orientation of an EXIF already read, in degrees clockwise. */
    public static int getExifRotation(ExifInterface exif) {
        switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    private static Bitmap decode(String filePath, int minLongEdge) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        int longEdge = Math.max(options.outWidth, options.outHeight);
        if (longEdge <= 0) {
            return null;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (longEdge / (options.inSampleSize * 2) >= minLongEdge) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
        int rotation = getExifRotation(filePath);
        if (bitmap == null || rotation == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    // Stretches the brightness so the darkest 1% of pixels becomes black and the brightest 1% white.
    private static Bitmap autoCorrect(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        int[] histogram = new int[256];
        for (int pixel : pixels) {
            histogram[(((pixel >> 16) & 0xff) * 299 + ((pixel >> 8) & 0xff) * 587 + (pixel & 0xff) * 114) / 1000]++;
        }
        int clip = pixels.length / 100;
        int low = 0;
        for (int count = 0; low < 255 && (count += histogram[low]) <= clip; low++) ;
        int high = 255;
        for (int count = 0; high > 0 && (count += histogram[high]) <= clip; high--) ;
        if (high - low <= 0 || high - low >= 255) {
            return bitmap;
        }
        float scale = 255f / (high - low);
        float offset = -low * scale;
        ColorMatrix colorMatrix = new ColorMatrix(new float[]{
                scale, 0, 0, 0, offset,
                0, scale, 0, 0, offset,
                0, 0, scale, 0, offset,
                0, 0, 0, 1, 0});
        Bitmap corrected = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        new Canvas(corrected).drawBitmap(bitmap, 0, 0, paint);
        return corrected;
    }
}
