/*
 * Base for RecyclerView rows that inflate their own layout. Subclasses fill the row for one item
 * and attach the given click handlers.
 */
package com.dranoto.asset.ixritra.ui.adapter.v4;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.recyclerview.widget.RecyclerView;

/** A list row made from a layout; {@link #bindHolder} shows one item. */
public abstract class BaseViewHolder<T> extends RecyclerView.ViewHolder {

    public BaseViewHolder(ViewGroup parent, @LayoutRes int layout) {
        // Passing false for attachToRoot leaves adding the row to the RecyclerView; the parent
        // only supplies the context and layout params.
        super(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    public abstract void bindHolder(T item, View.OnClickListener onClickListener, View.OnLongClickListener onLongClickListener);
}
