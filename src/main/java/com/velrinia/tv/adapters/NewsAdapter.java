/*
 * Shows news content items as double-column cards in a RecyclerView, with a null list entry
 * rendered as a loading row. getItemViewType marks null entries as loading, and onCreateViewHolder
 * inflates the loading layout for any type other than ITEM_DOUBLE. onBindViewHolder fills the
 * title and loads the main image through Glide. The load-more fields and setters match the movie
 * list, but no scroll listener is registered here, so requesting the next page is left to the
 * caller.
 */
package com.velrinia.tv.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrinia.tv.R;
import com.velrinia.tv.interfaces.OnItemClickListener;
import com.velrinia.tv.interfaces.OnLoadMoreListener;
import com.velrinia.tv.models.Content;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.MyViewHolder> {
    public static final int ITEM_DOUBLE = 0;
    public static final int ITEM_SINGLE = 1;
    public static final int ITEM_LOADING = 2;
    public static final int ITEM_AD_RECTANGLE = 3;
    private String TAG = "MoviesAdapter";
    private boolean isLoading;
    private int visibleThreshold = 20;
    private int lastVisibleItem, totalItemCount;
    private OnLoadMoreListener mOnLoadMoreListener;
    private int currentPage = 1;
    private Context context;
    /**
     * Content entries, where null marks the loading row.
     */
    private List<Content> filmList;
    private int itemLayoutResourceDoubleColumn;
    private int fragmentType;
    private boolean isVisible = false;
    private OnItemClickListener onItemClickListener;

    /**
     * Unlike the movie adapter, this constructor attaches no scroll listener to the RecyclerView
     * it is given.
     */
    public NewsAdapter(Context context, List<Content> filmList, int itemLayoutResourceDoubleColumn, RecyclerView recyclerView, OnItemClickListener onItemClickListener) {
        this.context = context;
        this.filmList = filmList;
        this.itemLayoutResourceDoubleColumn = itemLayoutResourceDoubleColumn;
        this.onItemClickListener = onItemClickListener;
    }

    public void setLoading(boolean isLoading) {
        this.isLoading = isLoading;
    }

    public void setVisibleThreshold(int visibleThreshold) {
        this.visibleThreshold = visibleThreshold;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener mOnLoadMoreListener) {
        this.mOnLoadMoreListener = mOnLoadMoreListener;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        // Every type other than ITEM_DOUBLE, ITEM_LOADING included, inflates the loading layout.
        if (viewType == ITEM_DOUBLE) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(itemLayoutResourceDoubleColumn, parent, false);
        } else {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loading, parent, false);
        }
        return new MyViewHolder(itemView, viewType);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        // Loading rows carry no content, so binding stops before the null entry would be read.
        if (holder.viewType == ITEM_LOADING)
            return;
        Content content = filmList.get(position);
        holder.tvTitle.setText(content.getTitle());
        // The main image goes through override with its own reported width and height, so Glide
        // decodes each card at the image's pixel size rather than the view's, showing the cover
        // placeholder until then.
        Glide.with(context)
                .load(content.getImages().getMainImage().getUrl())
                .apply(new RequestOptions()
                        .placeholder(R.drawable.placeholder_cover))
                .apply(new RequestOptions().override(content.getImages().getMainImage().getWidth().intValue(), content.getImages().getMainImage().getHeight().intValue()))
                .into(holder.ivThumbnail);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, so a row that has moved since binding
                // reports its current index.
                onItemClickListener.onItemClick(v, holder.getAdapterPosition());
            }
        });
    }

    public void setVisible(boolean visible) {
        isVisible = visible;
    }

    @Override
    public int getItemCount() {
        return filmList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Null entries become loading rows; every other entry is a double-column card.
        if (filmList.get(position) == null) {
            return ITEM_LOADING;
        }
        return ITEM_DOUBLE;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView tvTitle;
        private ImageView ivThumbnail;
        private View itemView;
        private int viewType;

        public MyViewHolder(View view, int viewType) {
            super(view);
            this.viewType = viewType;
            tvTitle = view.findViewById(R.id.tv_title);
            ivThumbnail = view.findViewById(R.id.iv_thumbnail);
            this.itemView = view;
        }
    }
}
