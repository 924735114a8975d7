package com.velrinia.tv.interfaces;

/**
 * Callback for a list scrolled near its end; currentPage is the page to load next.
 */
public interface OnLoadMoreListener {
    /**
     * currentPage is the page still to load, not the last one loaded.
     */
    public void onLoadMore(int currentPage);
}
