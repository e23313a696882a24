package com.dranoto.asset.ixritra.ui.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.widget.ImageView;

import com.dranoto.v3.effect.MvEffects;

/** Photos into image views, down-sampled and kept in one memory cache per app. */
public class ImageViewUtils {

    /** Bitmaps by key and size, least recently used dropped first. */
    public static class ImageCache {
        private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };

        public Bitmap getSync(String key, int size) {
            return cache.get(key + "@" + size);
        }

        public void push(String key, int size, Bitmap bitmap) {
            cache.put(key + "@" + size, bitmap);
        }
    }

    private static final ImageCache imageCache = new ImageCache();

    public static ImageCache getImageCache(Context context) {
        return imageCache;
    }

    /** Shows the photo at about size pixels on its longer side, through the named filter (MvEffects). */
    public static void setImage(ImageView imageView, String path, int size, String filterName, boolean useCache) {
        Bitmap bitmap = useCache ? imageCache.getSync(path, size) : null;
        if (bitmap == null) {
            bitmap = decodeFile(path, size);
            if (bitmap != null && useCache) {
                imageCache.push(path, size, bitmap);
            }
        }
        imageView.setColorFilter(MvEffects.getColorFilter(filterName));
        imageView.setImageBitmap(bitmap);
    }

    /** The photo down-sampled by powers of two while its longer side stays at least size; null if unreadable. */
    public static Bitmap decodeFile(String path, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= size) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
