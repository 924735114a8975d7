/*
 * Drives a RecyclerView that mixes film cards with banner ad slots, choosing each position's type
 * in getItemViewType. Film cards come in a wide single-column layout and a narrower double-column
 * layout. Ad rows get an AdMob request when bound and when attached. Film rows show a title, a
 * genre, an image, a Free or Premium label and a rating, plus a popup menu for playlist and like
 * actions; row taps go to the supplied OnItemClickListener. getItemCount is the size of filmList,
 * so every position, ad slots included, matches one index of that list.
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

public class FeaturedAdapter extends RecyclerView.Adapter<FeaturedAdapter.MyViewHolder> {


    private Context context;
    private List<Film> filmList;
    /**
     * Caller-supplied layouts for ITEM_SINGLE and ITEM_DOUBLE rows; ad rows always inflate
     * item_ad_layout.
     */
    private int itemLayoutResourceSingleColumn;
    private int itemLayoutResourceDoubleColumn;

    private OnItemClickListener onItemClickListener;
    /**
     * View type values returned by getItemViewType, passed to onCreateViewHolder and stored in
     * each holder.
     */
    public static final int ITEM_DOUBLE     = 0;
    public static final int ITEM_SINGLE     = 1;
    public static final int ITEM_AD_RECTANGLE = 2;
    private String TAG                      = "FeaturedAdapter";
    private boolean isVisible               = false;

    class MyViewHolder extends RecyclerView.ViewHolder {

        private View itemView;
        private TextView tvTitle;
        private TextView tvGenre;
        private RatingBar rbRate;
        private TextView tvPremium;
        private ImageView ivThumbnail;
        private ImageView ivMenu;
        /**
         * The type this holder was built for; onBindViewHolder branches on it instead of calling
         * getItemViewType again, which may read the session.
         */
        private int viewType;
        MyViewHolder(View view, int viewType) {
            super(view);
            this.viewType = viewType;
            tvTitle      = view.findViewById(R.id.tv_title);
            tvGenre      = view.findViewById(R.id.tv_genre);
            ivThumbnail  = view.findViewById(R.id.iv_thumbnail);
            ivMenu       = view.findViewById(R.id.iv_menu);
            rbRate       = view.findViewById(R.id.rb_rate);
            tvPremium    = view.findViewById(R.id.tv_premium);
            itemView     = view;
        }
    }


    public FeaturedAdapter(Context context, List<Film> filmList, int itemLayoutResourceSingleColumn,int itemLayoutResourceDoubleColumn, OnItemClickListener onItemClickListener) {
        this.context = context;
        this.filmList = filmList;
        this.itemLayoutResourceSingleColumn = itemLayoutResourceSingleColumn;
        this.itemLayoutResourceDoubleColumn = itemLayoutResourceDoubleColumn;
        this.onItemClickListener = onItemClickListener;

    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView;
        // ITEM_DOUBLE and any other value fall through to the double-column layout.
        if (viewType == ITEM_SINGLE) {
            // single view
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(itemLayoutResourceSingleColumn, parent, false);
        }else if(viewType == ITEM_AD_RECTANGLE){

            // ad container
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ad_layout, parent, false);

        } else {
            //  double view
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(itemLayoutResourceDoubleColumn, parent, false);
        }
        return new MyViewHolder(itemView,viewType);
    }

    @Override
    public void onViewAttachedToWindow(MyViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        //Load your ad when the view becomes available to the user
        AdView mAdView = holder.itemView.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        if(mAdView!=null)
            mAdView.loadAd(adRequest);

    }
    @Override
    public void onViewDetachedFromWindow(MyViewHolder holder) {
        super.onViewDetachedFromWindow(holder);

        // Like the attach hook, a detached row that contains an adView gets a new ad request.
        AdView mAdView = holder.itemView.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        if(mAdView!=null)
            mAdView.loadAd(adRequest);

    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {


        // Ad rows bind no film data; the banner is requested, and its listener only logs lifecycle
        // events under the EVENT tag, with failures logged as the numeric error code.
        if(holder.viewType == ITEM_AD_RECTANGLE)
        {
            AdView mAdView = holder.itemView.findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            if(mAdView!=null)
                mAdView.loadAd(adRequest);
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    Log.d("EVENT","AddLOADED");
                }
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Log.d("EVENT",String.valueOf(errorCode));
                }
                @Override
                public void onAdOpened() {
                    Log.d("EVENT","ONADOPENED");
                }
                @Override
                public void onAdLeftApplication() {
                    Log.d("EVENT","on_AD_LEFT_APPLICATION");
                }
                @Override
                public void onAdClosed() {
                    Log.d("EVENT","AddClosed");
                }
            });
        }else {
            // The film is read only for film rows; a film whose index falls on an ad slot is never
            // drawn.
            final Film film = filmList.get(position);

            holder.tvTitle.setText(film.getTitle());
            holder.tvGenre.setText(film.getGenre());

            // Single rows use the featured image with the featured placeholder; double rows use
            // the thumbnail with the cover placeholder.
            if(holder.viewType == FeaturedAdapter.ITEM_SINGLE)
                Glide.with(context)
                        .load(film.getFeaturedImage())
                        .apply(new RequestOptions().placeholder(R.drawable.placeholder_featured))
                        .into(holder.ivThumbnail);
            else
                Glide.with(context)
                        .load(film.getThumbnail())
                        .apply(new RequestOptions().placeholder(R.drawable.placeholder_cover))
                        .into(holder.ivThumbnail);

            // The menu keeps the position captured at bind time, while the row click below asks
            // the holder for its current adapter position when tapped.
            holder.ivMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPopupMenu(v, position);
                }
            });
            // adEnabled equal to 1 marks a free film shown in green; any other value reads
            // Premium, in black when currentTheme is 0 and in white for any other theme.
            if(film.getAdEnabled()==1)
            {
                holder.tvPremium.setText("Free");
                holder.tvPremium.setTextColor(context.getResources().getColor(R.color.green));
            }else
            {
                holder.tvPremium.setText("Premium");

                if(VELRINIAApp.currentTheme==0)
                    holder.tvPremium.setTextColor(context.getResources().getColor(R.color.black));
                else
                    holder.tvPremium.setTextColor(context.getResources().getColor(R.color.white));
            }

            // If getRating throws, the bar falls back to getRates and the stack trace is printed.
            try{
                holder.rbRate.setRating(film.getRating());
            }catch(Exception e)
            {
                holder.rbRate.setRating(film.getRates());
                e.printStackTrace();
            }



            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the tapped view and the holder's position at tap time to the caller.
                    onItemClickListener.onItemClick(v, holder.getAdapterPosition());
                }
            });
        }

    }

    /**
     * Showing popup menu when tapping on 3 dots
     */
    private void showPopupMenu(View view, int position) {
        // inflate menu
        PopupMenu popup = new PopupMenu(context, view);
        MenuInflater inflater = popup.getMenuInflater();
        // Fills the popup from menu_film, and the listener is bound to the row position passed in.
        inflater.inflate(R.menu.menu_film, popup.getMenu());
        popup.setOnMenuItemClickListener(new MyMenuItemClickListener(position));
        popup.show();


    }
    public void  setVisible(boolean visible)
    {
        isVisible = visible;
    }

    /**
     * Click listener for popup menu items
     */
    private class MyMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
        /**
         * Position captured when the menu was built; both actions use it to pick the film from
         * filmList.
         */
        int position;
        MyMenuItemClickListener(int position) {
            this.position   = position;
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            // Add-to-playlist and like each send the film's id through CommonApiHelper with this
            // adapter's TAG and report the item as handled; any other item returns false.
            switch (menuItem.getItemId()) {
                case R.id.action_add_to_playlist:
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

    @Override
    public int getItemCount() {
        return filmList.size();
    }

    @Override
    public int getItemViewType(int position) {

        // Positions 0 and 6 are single and 1 and 7 are ads. After 7, each position where
        // position+3 is a multiple of 5 (12, 17, 22, and so on) is an ad, but becomes a double
        // card for a premium session. All other positions are double. Example: 17+3 is 20, and 20
        // % 5 is 0, so position 17 is an ad unless the user is premium.
        if(position ==0)
            return ITEM_SINGLE;
        else if(position==1)
            return  ITEM_AD_RECTANGLE;
        else if(position == 6)
        {
            return ITEM_SINGLE;
        }
        else if(position==7)
        {
            return ITEM_AD_RECTANGLE;
        }
        else if(position>7 && ((position +3)%5)==0) {
            // A new session manager is built on each call and the session is read again for the
            // premium check; having no session counts as not premium.
            UserSessionManager userSessionManager   = new UserSessionManager(context);
            if(userSessionManager.getUserSession()!=null)
            {
                if(userSessionManager.getUserSession().isPremium())
                return ITEM_DOUBLE;
            else
                return ITEM_AD_RECTANGLE;
            }else
            return ITEM_AD_RECTANGLE;

        }else
        return ITEM_DOUBLE;
    }
}
