package com.dranoto.ixritra.layout.impl;

import android.graphics.RectF;

/** A frame's place within its parent. */
public abstract class RectImpl {

    public abstract RectF map(RectF parent);

    /** Left, top, right and bottom as fractions of the parent's width and height. */
    public static class FactorRectLTRBImpl extends RectImpl {
        private final float left, top, right, bottom;

        public FactorRectLTRBImpl(float left, float top, float right, float bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        @Override
        public RectF map(RectF parent) {
            return new RectF(parent.left + parent.width() * left, parent.top + parent.height() * top,
                    parent.left + parent.width() * right, parent.top + parent.height() * bottom);
        }
    }
}
