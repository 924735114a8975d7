package com.velrinia.tv.interfaces;

import android.view.View;

/**
 * Callback for a tap on a list item; position is the item's adapter position.
 */
public interface OnItemClickListener {
    /**
     * Called with the tapped view and its adapter position.
     */
    public void onItemClick(View view, int position);
}
