package com.dranoto.asset.ixritra.ui.view.builder;

import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Builds the views of one page inside a container (a ConstraintLayout whose layout size is set): each element
 * is placed at a rectangle given in fractions of the container.
 */
public class PageViewBuilder {
    private final ViewGroup container;
    private int startPage;
    private int pageSide;

    public PageViewBuilder(ViewGroup container) {
        this.container = container;
    }

    public ViewGroup getContainer() {
        return container;
    }

    /** The book page this builder shows. */
    public void setStartPage(int startPage) {
        this.startPage = startPage;
    }

    /** 0 a left page, 1 a right page, 2 a cover (both sides). */
    public void setPageSide(int pageSide) {
        this.pageSide = pageSide;
    }

    public void setBackgroundColor(int color) {
        container.setBackgroundColor(color);
    }

    /** Removes every element. */
    public void clear() {
        container.removeAllViews();
    }

    /** Adds a view over the part of the page given in fractions (0..1) of the container's layout size. */
    public <T extends View> T addView(T view, RectF relative) {
        int width = container.getLayoutParams().width;
        int height = container.getLayoutParams().height;
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(Math.round(relative.width() * width), Math.round(relative.height() * height));
        params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        params.leftMargin = Math.round(relative.left * width);
        params.topMargin = Math.round(relative.top * height);
        params.setMarginStart(params.leftMargin);
        container.addView(view, params);
        return view;
    }
}
