package com.velrinia.tv.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.velrinia.tv.interfaces.OnItemClickListener;
import com.velrinia.tv.models.Film;

import java.util.List;

/**
 * The paged film grid of the search and genre screens: MoviesAdapter's rows (films, loading row,
 * ad slots) with its arguments in the order these screens pass them.
 */
public class SearchAdapter extends MoviesAdapter {

    public SearchAdapter(Context context, List<Film> filmList, int itemLayoutResourceSingleColumn, int itemLayoutResourceDoubleColumn, OnItemClickListener onItemClickListener, RecyclerView recyclerView) {
        // Maps the screens' order onto MoviesAdapter's: recyclerView before the listener, with 0
        // for its int argument.
        super(context, filmList, itemLayoutResourceSingleColumn, itemLayoutResourceDoubleColumn, recyclerView, 0, onItemClickListener);
    }
}
