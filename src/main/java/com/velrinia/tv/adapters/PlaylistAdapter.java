/*
 * Shows a playlist of films in a RecyclerView, each row with a title, genre, image, free or
 * premium tag, rating and popup menu. getItemViewType reports every row as the double-column type,
 * so rows inflate the double-column layout and bind film data. The single-column and ad branches
 * in onCreateViewHolder and onBindViewHolder follow whatever view type is passed in. Menu actions
 * call CommonApiHelper for the chosen film, and any banner found under the adView id is played on
 * attach and paused on detach.
 */
package com.velrinia.tv.adapters;

import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.evriria.sdk.EvriRiaBanner;
import com.velrinia.tv.VELRINIAApp;
import com.velrinia.tv.R;
import com.velrinia.tv.interfaces.OnItemClickListener;
import com.velrinia.tv.models.Film;
import com.velrinia.tv.session.UserSessionManager;
import com.velrinia.tv.utils.CommonApiHelper;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.List;

public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.MyViewHolder> {
    public static final int ITEM_DOUBLE = 0;
    public static final int ITEM_SINGLE = 1;
    private String TAG = "FeaturedAdapter";
    private Context context;
    private List<Film> filmList;
    private int itemLayoutResourceSingleColumn;
    private int itemLayoutResourceDoubleColumn;
    private boolean isVisible = false;
    private OnItemClickListener onItemClickListener;
    /**
     * Ad row type, numbered 2 here rather than 3 as in the movie adapter, so the constants are not
     * interchangeable between the two.
     */
    public static final int ITEM_AD_RECTANGLE = 2;

    /**
     * There is no paging here: the list is shown as given, and null entries are not treated as
     * loading rows.
     */
    public PlaylistAdapter(Context context, List<Film> filmList, int itemLayoutResourceSingleColumn, int itemLayoutResourceDoubleColumn, OnItemClickListener onItemClickListener) {
        this.context = context;
        this.filmList = filmList;
        this.itemLayoutResourceSingleColumn = itemLayoutResourceSingleColumn;
        this.itemLayoutResourceDoubleColumn = itemLayoutResourceDoubleColumn;
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        // Single and ad types have their own layouts; every other value, ITEM_DOUBLE included,
        // inflates the double-column card.
        if (viewType == ITEM_SINGLE) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(itemLayoutResourceSingleColumn, parent, false);
        } else if(viewType == ITEM_AD_RECTANGLE){
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ad_layout, parent, false);
        } else {
            itemView = LayoutInflater.from(parent.getContext()).inflate(itemLayoutResourceDoubleColumn, parent, false);
        }
        return new MyViewHolder(itemView,viewType);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        // Ad rows skip the ad request for premium users, reading the session fresh on each bind.
        if (holder.viewType == ITEM_AD_RECTANGLE) {
            UserSessionManager userSessionManager = new UserSessionManager(context);
            if (userSessionManager.getUserSession() != null && userSessionManager.getUserSession().isPremium()) {
                return;
            }
            AdView adView = holder.itemView.findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            if (adView != null) {
                adView.loadAd(adRequest);
            }
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    Log.d("EVENT", "AddLOADED");
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    Log.d("EVENT", String.valueOf(i));
                }

                @Override
                public void onAdOpened() {
                    Log.d("EVENT", "ONADOPENED");
                }

                @Override
                public void onAdLeftApplication() {
                    Log.d("EVENT", "on_AD_LEFT_APPLICATION");
                }

                @Override
                public void onAdClosed() {
                    Log.d("EVENT", "AddClosed");
                }
            });
        }else {
            // Film rows read their entry by the position given to this bind.
            Film film = filmList.get(position);
            holder.tvTitle.setText(film.getTitle());
            holder.tvGenre.setText(film.getGenre());

            // Single-column rows use the featured image and placeholder, all others the thumbnail
            // and cover placeholder.
            if (holder.viewType == ITEM_SINGLE) {
                Glide.with(context)
                        .load(film.getFeaturedImage())
                        .apply(new RequestOptions()
                                .placeholder(R.drawable.placeholder_featured))
                        .into(holder.ivThumbnail);
            } else {
                Glide.with(context)
                        .load(film.getThumbnail())
                        .apply(new RequestOptions()
                                .placeholder(R.drawable.placeholder_cover))
                        .into(holder.ivThumbnail);
            }

            // The popup keeps the position from this bind, whereas the row click reads the
            // holder's live position.
            holder.ivMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPopupMenu(v, position);
                }
            });

            // A value of 1 marks the film as free with a green tag; any other is labelled premium,
            // black when currentTheme is 0 and white otherwise.
            if (film.getAdEnabled() == 1) {
                holder.tvPremium.setText("Free");
                holder.tvPremium.setTextColor(context.getResources().getColor(R.color.green));
            } else {
                holder.tvPremium.setText("Premium");
                if (VELRINIAApp.currentTheme == 0) {
                    holder.tvPremium.setTextColor(context.getResources().getColor(R.color.black));
                } else {
                    holder.tvPremium.setTextColor(context.getResources().getColor(R.color.white));
                }
            }
            // If getRating or setRating throws, the rating falls back to getRates and the trace is
            // printed, letting the rest of the row bind.
            try {
                holder.rbRate.setRating(film.getRating());
            } catch (Exception e) {
                holder.rbRate.setRating(film.getRates());
                e.printStackTrace();
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while a row is
                    // being removed or a layout is pending, so such clicks are dropped instead of
                    // passing -1 to the listener.
                    if (holder.getAdapterPosition() >= 0) {
                        onItemClickListener.onItemClick(v, holder.getAdapterPosition());
                    }
                }
            });
        }
    }

    @Override
    public void onViewAttachedToWindow(MyViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // This looks up the same adView id as an EvriRiaBanner. Banners play while attached and
        // pause in onViewDetachedFromWindow, so they stop when scrolled off screen.
        EvriRiaBanner banner = holder.itemView.findViewById(R.id.adView);
        // findViewById returns null for rows without that id, so only rows that have the banner
        // are started.
        if(banner != null){
            banner.play();
        }
    }

    @Override
    public void onViewDetachedFromWindow(MyViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Same lookup as on attach; rows without the banner view are left alone.
        EvriRiaBanner banner = holder.itemView.findViewById(R.id.adView);
        if(banner != null){
            banner.pause();
        }
    }

    public void setVisible(boolean visible) {
        isVisible = visible;
    }

    /**
     * Opens menu_film over the tapped icon, with the action handler tied to this row's position.
     */
    private void showPopupMenu(View view, int position) {
        // inflate menu
        PopupMenu popup = new PopupMenu(context, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_film, popup.getMenu());
        popup.setOnMenuItemClickListener(new MyMenuItemClickListener(position));
        popup.show();
    }

    @Override
    public int getItemCount() {
        return filmList.size();
    }

    /**
     * Every row, whatever its film, is created and bound as a double-column card.
     */
    @Override
    public int getItemViewType(int position) {
        return ITEM_DOUBLE;
    }

    /**
     * Keeps the views found in the layout and the type it was created with; ids absent from the
     * layout leave their fields null, and only the film branch of onBindViewHolder reads them.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView tvTitle, tvGenre, tvPremium;
        private ImageView ivThumbnail, ivMenu;
        private RatingBar rbRate;
        private View itemView;
        private int viewType;

        MyViewHolder(View view, int viewType) {
            super(view);
            this.viewType = viewType;
            tvTitle = view.findViewById(R.id.tv_title);
            tvGenre = view.findViewById(R.id.tv_genre);
            ivThumbnail = view.findViewById(R.id.iv_thumbnail);
            ivMenu = view.findViewById(R.id.iv_menu);
            rbRate = view.findViewById(R.id.rb_rate);
            tvPremium = view.findViewById(R.id.tv_premium);
            this.itemView = view;
        }
    }

    /**
     * Runs the chosen menu action for the film at the stored position. Unlike the movie list, it
     * makes no login check before calling CommonApiHelper, and it returns true when an action was
     * handled and false otherwise.
     */
    private class MyMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

        int position;

        MyMenuItemClickListener(int position) {
            this.position = position;
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case R.id.action_add_to_playlist:
                    // The film id is looked up when the item is picked, so the stored position
                    // must still match the film the menu was opened for.
                    CommonApiHelper.addToPlayList(filmList.get(position).getId(), context, TAG);
                    return true;
                case R.id.action_like:
                    CommonApiHelper.likeFilm(filmList.get(position).getId(), context, TAG);
                    return true;
                default:
            }
            return false;
        }
    }
}
