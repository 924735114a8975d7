/*
 * Shows a paged grid of films in a RecyclerView. Rows are film cards, a loading row for each null
 * list entry, and an ad row at every fifth position for users who are not premium. The constructor
 * adds a scroll listener to a GridLayoutManager. It fires the load-more callback once the last
 * visible row comes within the threshold of the end, then latches isLoading until the caller
 * clears it with setLoading(false) or removeLoadingRow. getItemViewType picks the row kind,
 * onCreateViewHolder inflates the matching layout and onBindViewHolder fills it. Each row's popup
 * menu sends playlist and like requests through CommonApiHelper after a login check.
 */
package com.velrinia.tv.adapters;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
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
import android.widget.Toast;

import com.velrinia.tv.VELRINIAApp;
import com.velrinia.tv.R;
import com.velrinia.tv.interfaces.OnItemClickListener;
import com.velrinia.tv.interfaces.OnLoadMoreListener;
import com.velrinia.tv.models.Film;
import com.velrinia.tv.session.UserSessionManager;
import com.velrinia.tv.utils.CommonApiHelper;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.List;

public class MoviesAdapter extends RecyclerView.Adapter<MoviesAdapter.MyViewHolder> {
    /**
     * Row kinds shared by getItemViewType, onCreateViewHolder and the holder's viewType field.
     */
    public static final int ITEM_DOUBLE = 0;
    public static final int ITEM_SINGLE = 1;
    public static final int ITEM_LOADING = 2;
    public static final int ITEM_AD_RECTANGLE = 3;
    private String TAG = "MoviesAdapter";
    /**
     * Latch that keeps the scroll listener from calling onLoadMore again while a page is pending;
     * it is set right after each trigger and cleared only by setLoading(false) or
     * removeLoadingRow.
     */
    private boolean isLoading;
    /**
     * How many positions before the end the next page is requested; with 40 items and the last
     * visible row at position 20, 40 <= 20 + 20 triggers a load.
     */
    private int visibleThreshold = 20;
    private int lastVisibleItem, totalItemCount;
    private OnLoadMoreListener mOnLoadMoreListener;
    /**
     * Page number handed to onLoadMore; the adapter does not advance it, so callers move it
     * forward with setCurrentPage.
     */
    private int currentPage = 1;
    private Context context;
    /**
     * Backing list shared with the caller; a null entry stands for the loading row and any other
     * entry is a film.
     */
    private List<Film> filmList;
    private int itemLayoutResourceSingleColumn;
    private int itemLayoutResourceDoubleColumn;
    private int fragmentType; // 1 = Featured
    private boolean isVisible = false;
    private OnItemClickListener onItemClickListener;

    /**
     * Installs the load-more scroll listener only when the RecyclerView already has a
     * GridLayoutManager, so the layout manager must be set before this constructor runs; otherwise
     * scrolling never calls onLoadMore.
     */
    public MoviesAdapter(Context context, List<Film> filmList, int itemLayoutResourceSingleColumn, int itemLayoutResourceDoubleColumn, RecyclerView recyclerView, int fragmentType, OnItemClickListener onItemClickListener) {
        this.context = context;
        this.filmList = filmList;
        this.fragmentType = fragmentType;
        this.itemLayoutResourceSingleColumn = itemLayoutResourceSingleColumn;
        this.itemLayoutResourceDoubleColumn = itemLayoutResourceDoubleColumn;
        this.onItemClickListener = onItemClickListener;

        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            final GridLayoutManager gridLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    // Read fresh on every scroll event so items appended since the last load are
                    // counted.
                    totalItemCount = gridLayoutManager.getItemCount();
                    lastVisibleItem = gridLayoutManager.findLastVisibleItemPosition();
                    // Fires once per page: the check needs isLoading false, and isLoading is set
                    // even when no listener is registered, so a listener added later only fires
                    // after the latch is cleared.
                    if (!isLoading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                        if (mOnLoadMoreListener != null) {
                            mOnLoadMoreListener.onLoadMore(currentPage);
                        }
                        isLoading = true;
                    }
                }
            });
        }
    }

    /**
     * Callers pass false once a page has arrived to re-arm the scroll trigger.
     */
    public void setLoading(boolean isLoading) {
        this.isLoading = isLoading;
    }

    /** Drops the trailing loading row, if there is one, so that the next page can be asked for. */
    public void removeLoadingRow() {
        // Checking the last element for null tells the loading row apart from a film; on an empty
        // list nothing is removed but the latch is still cleared.
        if (!filmList.isEmpty() && filmList.get(filmList.size() - 1) == null) {
            filmList.remove(filmList.size() - 1);
            // After removal the size equals the removed row's old index; 21 rows with the loader
            // at 20 leave size 20, which is the position reported as removed.
            notifyItemRemoved(filmList.size());
        }
        isLoading = false;
    }

    public void setVisibleThreshold(int visibleThreshold) {
        this.visibleThreshold = visibleThreshold;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener mOnLoadMoreListener) {
        this.mOnLoadMoreListener = mOnLoadMoreListener;
    }

    /**
     * The value set here is what the next onLoadMore call receives.
     */
    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        // Any type that is not single, double or ad, including ITEM_LOADING, falls through to the
        // loading layout.
        if (viewType == ITEM_SINGLE) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(itemLayoutResourceSingleColumn, parent, false);
        } else if (viewType == ITEM_DOUBLE) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(itemLayoutResourceDoubleColumn, parent, false);
        } else if (viewType == ITEM_AD_RECTANGLE) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ad_layout, parent, false);
        } else {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loading, parent, false);
        }
        return new MyViewHolder(itemView, viewType);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        // Loading rows have no film to bind.
        if (holder.viewType == ITEM_LOADING)
            return;

        if (holder.viewType == ITEM_AD_RECTANGLE) {
            // Premium users get the ad row's layout without an ad request; the session is read
            // through a new UserSessionManager on each bind.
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
            // The listener only logs ad lifecycle events under the EVENT tag.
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
        } else {
            // Film rows read their entry by the position given to this bind.
            Film film = filmList.get(position);
            holder.tvTitle.setText(film.getTitle());
            holder.tvGenre.setText(film.getGenre());

            // Single-column cards load the featured image with the featured placeholder,
            // double-column cards the thumbnail with the cover placeholder.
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

            // The menu listener keeps the position from this bind, while the row click below asks
            // the holder for its current adapter position.
            holder.ivMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPopupMenu(v, position);
                }
            });

            // getAdEnabled() == 1 marks a free film with a green tag; any other value is labelled
            // premium, coloured black when currentTheme is 0 and white otherwise.
            if (film.getAdEnabled() == 1) {
                holder.tvPremium.setText("Free");
                holder.tvPremium.setTextColor(context.getResources().getColor(R.color.green));
            } else {
                holder.tvPremium.setText("Premium");
                if(VELRINIAApp.currentTheme == 0){
                    holder.tvPremium.setTextColor(context.getResources().getColor(R.color.black));
                }else{
                    holder.tvPremium.setTextColor(context.getResources().getColor(R.color.white));
                }
            }
            // Any exception from getRating or setRating falls back to the getRates value and
            // prints the trace, so the rest of the bind still runs.
            try {
                holder.rbRate.setRating(film.getRating());
            } catch (Exception e) {
                holder.rbRate.setRating(film.getRates());
                e.printStackTrace();
            }
            // The featured layout hides the menu and tag, replaces the title with getName, and
            // starts a second Glide load from getImageUrl into the same ImageView, which
            // supersedes the request made above.
            if (fragmentType == 1) { //If Adapter in Featured Fragment
                holder.ivMenu.setVisibility(View.GONE);
                holder.tvPremium.setVisibility(View.GONE);
                holder.tvTitle.setText(film.getName());
                Glide.with(context)
                        .load(film.getImageUrl())
                        .apply(new RequestOptions()
                                .placeholder(R.drawable.placeholder_featured))
                        .into(holder.ivThumbnail);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // onItemClickListener is called without a null check, so film rows need one
                    // passed to the constructor.
                    onItemClickListener.onItemClick(v, holder.getAdapterPosition());
                }
            });
        }
    }

    @Override
    public void onViewAttachedToWindow(MyViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        AdView adView = holder.itemView.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        if (adView != null) {
            adView.loadAd(adRequest);
        }
    }

    @Override
    public void onViewDetachedFromWindow(MyViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        AdView adView = holder.itemView.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        if (adView != null) {
            adView.loadAd(adRequest);
        }
    }

    public void setVisible(boolean visible) {
        isVisible = visible;
    }

    /**
     * Builds a popup from menu_film anchored to the tapped icon; the listener keeps the position
     * so the chosen action acts on that list entry.
     */
    private void showPopupMenu(View view, int position) {
        // inflate menu
        PopupMenu popup = new PopupMenu(context, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_film, popup.getMenu());
        popup.setOnMenuItemClickListener(new MoviesAdapter.MyMenuItemClickListener(position));
        popup.show();
    }

    @Override
    public int getItemCount() {
        return filmList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Null entries are checked first, so a loading row is never turned into an ad. Positions
        // where (position + 1) % 5 == 0, that is 4, 9, 14 and so on, become ad rows unless a
        // session exists and is premium. Premium users and all other positions get a double-column
        // card.
        if (filmList.get(position) == null) {
            return ITEM_LOADING;
        } else if ((position + 1) % 5 == 0) {
            UserSessionManager userSessionManager = new UserSessionManager(context);
            if (userSessionManager.getUserSession() != null) {
                if (userSessionManager.getUserSession().isPremium()) {
                    return ITEM_DOUBLE;
                }else {
                    return ITEM_AD_RECTANGLE;
                }
            } else {
                return ITEM_AD_RECTANGLE;
            }
        }
        else {
            return ITEM_DOUBLE;
        }
    }

    /**
     * Handles popup choices for one film; both actions need a logged-in session, otherwise a toast
     * is shown and false is returned.
     */
    private class MyMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

        int position;

        public MyMenuItemClickListener(int position) {
            this.position = position;
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case R.id.action_add_to_playlist:
                    if (new UserSessionManager(context).getUserSession() == null) {
                        Toast.makeText(context, context.getString(R.string.error_not_logged_in), Toast.LENGTH_SHORT).show();

                        return false;
                    } else {
                        // The film id is read from the list at click time, so the stored position
                        // must still point at the same film.
                        CommonApiHelper.addToPlayList(filmList.get(position).getId(), context, TAG);
                        return true;
                    }
                case R.id.action_like:
                    if (new UserSessionManager(context).getUserSession() == null) {
                        Toast.makeText(context, context.getString(R.string.error_not_logged_in), Toast.LENGTH_SHORT).show();

                        return false;
                    } else {
                        CommonApiHelper.likeFilm(filmList.get(position).getId(), context, TAG);
                        return true;
                    }
                default:
            }
            return false;
        }
    }

    /**
     * Keeps the views found in the inflated layout plus the view type chosen at creation; ids
     * missing from a layout leave their fields null, and only film rows read these fields.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView tvTitle, tvGenre, tvPremium;
        private ImageView ivThumbnail, ivMenu;
        private RatingBar rbRate;
        private View itemView;
        private int viewType;

        public MyViewHolder(View view, int viewType) {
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
}
