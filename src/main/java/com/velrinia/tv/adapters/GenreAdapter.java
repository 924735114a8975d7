/*
 * Shows genre names in a RecyclerView, one row per Genre, and passes row taps to the supplied
 * OnItemClickListener with the holder's adapter position at tap time. Every row is inflated from
 * the single layout resource given to the constructor. getItemViewType marks positions 0 and 5 as
 * ITEM_SINGLE and all others as ITEM_DOUBLE, and that type is stored in the holder.
 */
package com.velrinia.tv.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrinia.tv.R;
import com.velrinia.tv.interfaces.OnItemClickListener;
import com.velrinia.tv.model.Genre;

import java.util.List;

public class GenreAdapter extends RecyclerView.Adapter<GenreAdapter.MyViewHolder> {


    private Context context;
    /**
     * Genres to show, held as passed in; its size is the item count.
     */
    private List<Genre> filmList;
    private int itemLayoutResource;

    private OnItemClickListener onItemClickListener;
    public static final int ITEM_DOUBLE     = 0;
    public static final int ITEM_SINGLE     = 1;

    public class MyViewHolder extends RecyclerView.ViewHolder {

        private View itemView;
        private TextView tvTitle;
        int viewType;
        public MyViewHolder(View view, int viewType) {
            super(view);
            this.viewType = viewType;
            tvTitle      = view.findViewById(R.id.tv_title);
            itemView     = view;
        }
    }


    public GenreAdapter(Context context, List<Genre> filmList, int itemLayoutResource, OnItemClickListener onItemClickListener) {
        this.context = context;
        this.filmList = filmList;
        this.itemLayoutResource = itemLayoutResource;
        this.onItemClickListener = onItemClickListener;

    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The view type does not change the layout, since single and double rows both use
        // itemLayoutResource.
        View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(itemLayoutResource, parent, false);

        return new MyViewHolder(itemView,viewType);
    }


    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {


        final Genre genre = filmList.get(position);

        holder.tvTitle.setText(genre.getName());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time so it follows moved items; it can be
                // NO_POSITION (-1) while the adapter is being updated.
                onItemClickListener.onItemClick(v, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return filmList.size();
    }

    @Override
    public int getItemViewType(int position) {


        // For example, positions 0 and 5 return 1 (ITEM_SINGLE), and position 3 returns 0
        // (ITEM_DOUBLE).
        if(position ==0)
            return ITEM_SINGLE;
        else if(position==5)
            return  ITEM_SINGLE;
        else
            return ITEM_DOUBLE;
    }
}
