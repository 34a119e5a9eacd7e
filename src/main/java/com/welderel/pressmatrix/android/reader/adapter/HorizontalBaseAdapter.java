package com.welderel.pressmatrix.android.reader.adapter;

import android.widget.BaseAdapter;

import com.welderel.pressmatrix.android.reader.view.HorizontalListView;

import java.util.ArrayList;

/**
 * The base of the adapters behind the reader's strip (pages, images, bookmarks, search results).
 */
public abstract class HorizontalBaseAdapter extends BaseAdapter {

    /** Row height in pixels while the strip has not been measured yet */
    protected static final int LISTVIEW_HEIGHT = 150;

    /** What the strip shows; set by each subclass */
    public HorizontalListView.AdapterType mAdapterType;

    /** Marks the item of the page shown in the reader */
    public abstract void setItemHighlighted(int position);

    /** Hands search results to the adapter; the other adapters ignore it */
    public abstract void setResultList(ArrayList<?> results);
}
