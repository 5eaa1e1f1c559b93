package com.syvafen.wx.family.widget;

import android.view.View;

/**
 * Contract for views that accept an empty view, through both a public setter and an internal one.
 */
public interface EmptyViewMethodAccessor {
    public abstract void setEmptyView(View emptyView);

    public abstract void setEmptyViewInternal(View emptyView);
}
