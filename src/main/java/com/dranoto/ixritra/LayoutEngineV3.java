/*
 * Turns each director item of a list of media clusters into a 640x360 page image. process walks
 * the items in cluster order and gives each one a page type: FIRST for the very first item, LAST
 * for the very last, MIDDLE otherwise. It then calls drawLayout on one shared canvas, writes that
 * canvas as a JPEG to a path built from a running counter, and stores the path on the item.
 * drawLayout measures each media, picks one of three layout routes and builds a frame tree whose
 * child ids index the item's media list. Unless only rectangles are wanted, it maps those ids to
 * bitmaps and draws. Params carries the inputs through chained setters, and Result hands back the
 * rectangles.
 */
package com.dranoto.ixritra;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.Log;

import com.dranoto.common.media.utils.MediaUtils;
import com.dranoto.demo.videostory.R;
import com.dranoto.director.item.DirectorItem;
import com.dranoto.director.item.DirectorItemTag;
import com.dranoto.ee.MediaCluster;
import com.dranoto.lb.NativeLayoutBuilder;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.ixritra.layout.Frame;
import com.dranoto.ixritra.layout.Source;
import com.dranoto.ixritra.layout.SourceMapper;
import com.dranoto.ixritra.layout.impl.FrameImpl;
import com.dranoto.ixritra.layout.impl.RectImpl;
import com.dranoto.ixritra.layout.impl.SourceImpl;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class LayoutEngineV3 {
    private static final String TAG = LayoutEngineV3.class.getName();

    private Context context;
    private List<MediaCluster> mediaClusterList;
    private String filePathFormat;

    public LayoutEngineV3(Context context, List<MediaCluster> mediaClusterList, String filePathFormat) {
        this.context = context;
        this.mediaClusterList = mediaClusterList;
        this.filePathFormat = filePathFormat;
    }

    public void process() {
        // One bitmap and canvas are reused for every page, so each page overwrites the last one
        // after that one has been saved to its file.
        Bitmap bitmap = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        int counter = 0;

        for (MediaCluster mediaCluster : mediaClusterList) {
            for (DirectorItem directorItem : mediaCluster.getDirectorItems()) {
                Log.d(TAG, "process: " + directorItem.getTagList());
                try {
                    PageType pageType = PageType.MIDDLE;

                    // When there is one cluster holding one item, both checks match and the LAST
                    // check runs second, so that single page becomes LAST, not FIRST.
                    if (mediaClusterList.indexOf(mediaCluster) == 0 && mediaCluster.getDirectorItems().indexOf(directorItem) == 0)
                        pageType = PageType.FIRST;

                    if (mediaClusterList.indexOf(mediaCluster) == (mediaClusterList.size() - 1)
                            && mediaCluster.getDirectorItems().indexOf(directorItem) == (mediaCluster.getDirectorItems().size() - 1))
                        pageType = PageType.LAST;

                    drawLayout(new Params()
                            .setContext(context)
                            .setCanvas(canvas)
                            .setDirectorItem(directorItem)
                            .setPageType(pageType));

                    //save canvas bitmap as JPEG
                    String filepath = String.format(filePathFormat, counter);
                    FileOutputStream out = new FileOutputStream(filepath);
                    // JPEG at quality 80. The canvas must already hold this item's drawing, which
                    // is why this follows drawLayout.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                    out.close();
                    // The item only gets a layout path when its file was written; items whose
                    // write failed keep whatever path they had.
                    directorItem.setLayoutPath(filepath);

                    counter++;
                } catch (FileNotFoundException fnfe) {
                    fnfe.printStackTrace();

                } catch (IOException ioe) {
                    ioe.printStackTrace();

                }
            }
        }

        // Frees the shared bitmap once all pages are written, so it must not be touched after
        // this.
        if (bitmap != null) bitmap.recycle();
    }

    //Draw layout to canvas
    public static Result drawLayout(final Params params) throws IOException {
        Result result = new Result();

        final Context context = params.getContext();
        final DirectorItem directorItem = params.getDirectorItem();

        // One rectangle per media in list order, so rectangle i, image i and source id i all refer
        // to getMediaList().get(i).
        RectF rectangles[] = new RectF[directorItem.getMediaList().size()];
        int rectangleCounter = 0;
        for (MediaDescriptorDatabase.Media media : directorItem.getMediaList()) {
            media.isPortrait();
            // An IOException here is not caught in this method and propagates to the caller;
            // process prints it and skips the item.
            rectangles[rectangleCounter++] = MediaUtils.decodeImageFileForSize(context, media.getFilePath());
        }
        // Result keeps a reference to this array, not a copy, so the in-place updates made in the
        // native branch below show up in the returned rectangles.
        result.setRectangles(rectangles);

        try {
            final Frame frame;

            Log.d(TAG, "process: " + directorItem.getFirstMedia().isPanorama());
            Log.d(TAG, "drawLayout: " + directorItem.getMediaList().size() + " " + directorItem.getTagList() + " " + directorItem.getTagList().contains(DirectorItemTag.SIMILAR));
            Log.d(TAG, "drawLayout: 010- " + directorItem.getFirstMedia().isPortrait() + " " + params.getPageType() + " " + directorItem.getMediaList().size());

            // Similar-tagged items with at most four media take this route before any panorama
            // test. For example, three SIMILAR media go here even if the first is a panorama,
            // while five SIMILAR media fall through to the later checks.
            if (directorItem.getMediaList().size() <= 4 && directorItem.getTagList().contains(DirectorItemTag.SIMILAR)) {
                Log.d(TAG, "drawLayout: 0001 ");

                SimilarPhotoLayoutBuilderV2 builder = new SimilarPhotoLayoutBuilderV2(rectangles);
                builder.build();

                frame = new FrameImpl();
                FrameImpl rootLayout = (FrameImpl) frame;

                // The root gets id -1, which the source mapper below rejects as out of range and
                // maps to null, so the root itself shows no image.
                rootLayout.setSource(new SourceImpl().setId(-1));

                int mediaCounter = 0;
                for (RectF rectangle : rectangles) {
                    // Each rectangle's left, top, right and bottom become a child frame's bounds,
                    // tagged with the media index it came from.
                    FrameImpl frameImplTemp = new FrameImpl(
                            new RectImpl.FactorRectLTRBImpl(rectangle.left, rectangle.top, rectangle.right, rectangle.bottom),
                            new SourceImpl().setId(mediaCounter++));
                    rootLayout.addFrame(frameImplTemp);
                }

            } else if (directorItem.getFirstMedia().isPanorama() || (!directorItem.getFirstMedia().isPortrait() && params.getPageType() == PageType.MIDDLE && directorItem.getMediaList().size() == 1)) {
                Log.d(TAG, "process: 0000");
                // Reached when the first media is a panorama, or for a single landscape media on a
                // MIDDLE page. A single landscape photo on a FIRST or LAST page goes to the native
                // builder instead.
                frame = FrameImpl.load(context, R.raw.photo_book_layout_0001_pan);

            } else {

                NativeLayoutBuilder.BuildParams buildParams = new NativeLayoutBuilder.BuildParams();
                // The page type picks the draw mode by name: FIRST gives RIGHT_HALF_ONLY, MIDDLE
                // gives FULL and LAST gives LEFT_HALF_ONLY. Enum valueOf throws
                // IllegalArgumentException if no draw mode has that name.
                buildParams.setDrawMode(NativeLayoutBuilder.DrawMode.valueOf(params.getPageType().getNativeName()));

                NativeLayoutBuilder.Image images[] = new NativeLayoutBuilder.Image[rectangles.length];
                for (int rectIndex = 0; rectIndex < rectangles.length; rectIndex++) {
                    images[rectIndex] = new NativeLayoutBuilder.Image();
                    // The native builder receives only each image's measured width and height, not
                    // its position.
                    images[rectIndex].setSize(new NativeLayoutBuilder.Size().setWidth(rectangles[rectIndex].width()).setHeight(rectangles[rectIndex].height()));
                }
                buildParams.setImages(images);

                NativeLayoutBuilder.build(buildParams);
                for (int rectIndex = 0; rectIndex < rectangles.length; rectIndex++) {
                    // Each rectangle's fields are overwritten with the target rectangle read back
                    // from its image after build. That replaces the measured sizes in the same
                    // array the Result holds.
                    rectangles[rectIndex].left = images[rectIndex].getTargetRect().getLeft();
                    rectangles[rectIndex].top = images[rectIndex].getTargetRect().getTop();
                    rectangles[rectIndex].right = images[rectIndex].getTargetRect().getRight();
                    rectangles[rectIndex].bottom = images[rectIndex].getTargetRect().getBottom();
                }

                frame = new FrameImpl();
                FrameImpl rootLayout = (FrameImpl) frame;

                rootLayout.setSource(new SourceImpl().setId(-1));

                int mediaCounter = 0;
                for (RectF rectangle : rectangles) {
                    FrameImpl frameImpl = new FrameImpl(
                            new RectImpl.FactorRectLTRBImpl(rectangle.left, rectangle.top, rectangle.right, rectangle.bottom),
                            new SourceImpl().setId(mediaCounter++));
                    rootLayout.addFrame(frameImpl);
                }
            }

            // With calculateRectanglesOnly set, the frame is still built but the canvas is left
            // untouched, so only the rectangles in Result are produced.
            if (!params.isCalculateRectanglesOnly()) {
                // Clears the canvas to the background colour so that nothing from a previous page
                // on a reused canvas shows through uncovered areas.
                params.getCanvas().drawColor(params.getBackgroundColor());
                frame.onMapSource(new SourceMapper() {
                    @Override
                    public Source map(Source sourceOrigin) {
                        int index = sourceOrigin.getId();
                        // Only ids that index the media list get a bitmap; the root's -1 and any
                        // id past the end map to null.
                        if (index >= 0 && index < directorItem.getMediaList().size()) {
                            MediaDescriptorDatabase.Media media = directorItem.getMediaList().get(index);
                            // The rendering path passes the canvas width to the image loader,
                            // while the other path loads the image without a size hint.
                            if (params.isRendering()) {
                                Bitmap bitmap = MediaUtils.getImageForRendering(context, media.getFilePath(), params.getEnableAutoCorrect(), params.getCanvas().getWidth());
                                // The frame's draw type is carried over onto the new bitmap source
                                // so each child keeps how it was set up to draw.
                                return new SourceImpl.BitmapSourceImpl(bitmap).setDrawType(sourceOrigin.getDrawType());
                            } else {
                                Bitmap bitmap = MediaUtils.getImage(context, media.getFilePath(), params.getEnableAutoCorrect());
                                return new SourceImpl.BitmapSourceImpl(bitmap).setDrawType(sourceOrigin.getDrawType());
                            }
                        } else {
                            return null;
                        }
                    }
                });
                frame.onDraw(context, params.getCanvas());
            }
        } catch (XmlPullParserException e) {
            // An XmlPullParserException inside the try is only printed; the method still returns
            // result with the rectangles gathered so far, and the page may not have been drawn.
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Defaults: auto-correct off, white background, MIDDLE page, not rendering, and full drawing
     * rather than rectangles only.
     */
    public static class Params {
        private Context context;
        private Canvas canvas;
        private DirectorItem directorItem;
        private Boolean enableAutoCorrect = false;
        private int backgroundColor = Color.WHITE;
        private PageType pageType = PageType.MIDDLE;
        private boolean rendering;
        private boolean calculateRectanglesOnly = false;

        public Context getContext() {
            return context;
        }

        public Params setContext(Context context) {
            this.context = context;
            return this;
        }

        public Canvas getCanvas() {
            return canvas;
        }

        public Params setCanvas(Canvas canvas) {
            this.canvas = canvas;
            return this;
        }

        public DirectorItem getDirectorItem() {
            return directorItem;
        }

        public Params setDirectorItem(DirectorItem directorItem) {
            this.directorItem = directorItem;
            return this;
        }

        public Boolean getEnableAutoCorrect() {
            return enableAutoCorrect;
        }

        public Params setEnableAutoCorrect(Boolean enableAutoCorrect) {
            this.enableAutoCorrect = enableAutoCorrect;
            return this;
        }

        public int getBackgroundColor() {
            return backgroundColor;
        }

        public Params setBackgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public PageType getPageType() {
            return pageType;
        }

        public Params setPageType(PageType pageType) {
            this.pageType = pageType;
            return this;
        }

        public boolean isRendering() {
            return rendering;
        }

        public Params setRendering(boolean rendering) {
            this.rendering = rendering;
            return this;
        }

        public boolean isCalculateRectanglesOnly() {
            return calculateRectanglesOnly;
        }

        public Params setCalculateRectanglesOnly(boolean calculateRectanglesOnly) {
            this.calculateRectanglesOnly = calculateRectanglesOnly;
            return this;
        }
    }

    /**
     * Holds the rectangles array that drawLayout worked on, after any in-place updates from the
     * chosen layout route.
     */
    public static class Result {
        private RectF[] rectangles;

        public RectF[] getRectangles() {
            return rectangles;
        }

        public Result setRectangles(RectF[] rectangles) {
            this.rectangles = rectangles;
            return this;
        }
    }

    /**
     * Each page type carries the name of the matching native builder draw mode, looked up by name
     * in drawLayout.
     */
    public enum PageType {
        //Layout builder PageType
        FIRST("RIGHT_HALF_ONLY"),
        MIDDLE("FULL"),
        LAST("LEFT_HALF_ONLY");

        private String nativeName;

        PageType(String nativeName) {
            this.nativeName = nativeName;
        }

        public String getNativeName() {
            return nativeName;
        }
    }
}
