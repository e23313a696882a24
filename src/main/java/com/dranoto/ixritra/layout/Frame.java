package com.dranoto.ixritra.layout;

import android.content.Context;
import android.graphics.Canvas;

/** A tree of frames, each a rect within its parent that shows one source. */
public interface Frame {

    /** Replaces the source of this frame and of every frame below it by what the mapper gives. */
    void onMapSource(SourceMapper mapper);

    /** Draws the tree over the whole canvas. */
    void onDraw(Context context, Canvas canvas);
}
