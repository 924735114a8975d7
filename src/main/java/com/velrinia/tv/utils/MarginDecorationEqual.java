/*
 * Gives every RecyclerView item an equal inset of half of 16dp on each side.
 */
package com.velrinia.tv.utils;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class MarginDecorationEqual extends RecyclerView.ItemDecoration{

    private int margin;

    private Context context;

    
    public MarginDecorationEqual(Context context) {
        this.context = context;
        this.margin = Utils.convertDpToPixels(16.0f, context);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Half on each side makes a full margin between neighbours and half at the edges; 32px
        // gives 16px per side, while an odd 33px truncates to 16.
        outRect.set(margin/2, margin/2, margin/2, margin/2);
    }
}
