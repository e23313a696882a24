/*
 * Builds and draws a tree of frames. load parses nested frame elements from a raw XML resource
 * into FrameImpl nodes, each with a fractional rect and an optional id-only source. onMapSource
 * then replaces those sources depth first with what the mapper returns. onDraw starts from the
 * full canvas and maps each frame's rect into its parent's area, drawing a parent before its
 * children. Sources should be mapped before drawing, because a plain SourceImpl draws nothing.
 */
package com.dranoto.ixritra.layout.impl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.Xml;

import com.dranoto.ixritra.layout.Frame;
import com.dranoto.ixritra.layout.Source;
import com.dranoto.ixritra.layout.SourceMapper;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/** A frame with its rect in the parent (none: the whole parent), its source and its child frames. */
public class FrameImpl implements Frame {
    /**
     * Null means the frame takes its parent's whole area; the no-argument constructor leaves it
     * null.
     */
    private RectImpl rect;
    private Source source;
    private final List<FrameImpl> frames = new ArrayList<>();

    public FrameImpl() {
    }

    public FrameImpl(RectImpl rect, Source source) {
        this.rect = rect;
        this.source = source;
    }

    public FrameImpl setSource(Source source) {
        this.source = source;
        return this;
    }

    public FrameImpl addFrame(FrameImpl frame) {
        frames.add(frame);
        return this;
    }

    @Override
    public void onMapSource(SourceMapper mapper) {
        // Frames without a source are skipped, so the mapper is never handed null; a mapper that
        // returns null clears the source.
        if (source != null) {
            source = mapper.map(source);
        }
        for (FrameImpl frame : frames) {
            frame.onMapSource(mapper);
        }
    }

    @Override
    public void onDraw(Context context, Canvas canvas) {
        draw(canvas, new RectF(0, 0, canvas.getWidth(), canvas.getHeight()));
    }

    private void draw(Canvas canvas, RectF parent) {
        // Example: a parent of 0,0,1000,500 with a rect of 0.5,0,1,1 gives the area
        // 500,0,1000,500.
        RectF area = rect == null ? parent : rect.map(parent);
        // A null source, or a Source that is not a SourceImpl, fails this check and draws nothing.
        if (source instanceof SourceImpl) {
            ((SourceImpl) source).draw(canvas, area);
        }
        // Children are drawn after their parent and in list order, so later siblings paint over
        // earlier ones.
        for (FrameImpl frame : frames) {
            frame.draw(canvas, area);
        }
    }

    /**
     * Reads a layout from a raw XML resource: nested {@code <frame>} elements with optional left, top,
     * right, bottom (fractions of the parent, default the whole parent), source (a media index) and
     * drawType attributes.
     */
    public static Frame load(Context context, int rawId) throws XmlPullParserException, IOException {
        FrameImpl root = null;
        // Holds the frames whose end tag has not come yet; the top one is the parent of the next
        // frame read.
        Deque<FrameImpl> open = new ArrayDeque<>();
        try (InputStream in = context.getResources().openRawResource(rawId)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // Other elements are ignored, so a frame nested inside one still attaches to the
                // nearest open frame.
                if (event == XmlPullParser.START_TAG && "frame".equals(parser.getName())) {
                    // Every loaded frame gets an explicit rect, defaulting to 0,0,1,1, which fills
                    // the parent.
                    FrameImpl frame = new FrameImpl(new RectImpl.FactorRectLTRBImpl(number(parser, "left", 0),
                            number(parser, "top", 0), number(parser, "right", 1), number(parser, "bottom", 1)), null);
                    String id = parser.getAttributeValue(null, "source");
                    if (id != null) {
                        String drawType = parser.getAttributeValue(null, "drawType");
                        // drawType must spell an enum constant exactly, or valueOf throws
                        // IllegalArgumentException; a non-integer source throws
                        // NumberFormatException.
                        frame.setSource(new SourceImpl().setId(Integer.parseInt(id))
                                .setDrawType(drawType == null ? Source.DrawType.CENTER_CROP : Source.DrawType.valueOf(drawType)));
                    }
                    // A frame with no open parent becomes the root, so a later top-level frame
                    // replaces an earlier one.
                    if (open.isEmpty()) {
                        root = frame;
                    } else {
                        open.peek().addFrame(frame);
                    }
                    // The frame is pushed only after it is attached, so the frames nested inside
                    // it become its children.
                    open.push(frame);
                } else if (event == XmlPullParser.END_TAG && "frame".equals(parser.getName())) {
                    open.pop();
                }
            }
        }
        // root stays null when the resource holds no frame element.
        if (root == null) {
            throw new XmlPullParserException("no frame in layout " + rawId);
        }
        return root;
    }

    private static float number(XmlPullParser parser, String name, float defaultValue) {
        String value = parser.getAttributeValue(null, name);
        // Attributes are read without a namespace, and a malformed number throws
        // NumberFormatException.
        return value == null ? defaultValue : Float.parseFloat(value);
    }
}
