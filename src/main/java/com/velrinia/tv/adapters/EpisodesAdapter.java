/*
 * Feeds a list of episode Film objects to a list view, one row per entry, and reuses rows through
 * a ViewHolder kept in each row's tag. getView fills a row with a numbered title, the run time,
 * the description and a screenshot loaded by Glide. It shows a free or premium badge only to
 * signed-in users who are not premium. The adapter reads the list object the caller passed in, so
 * add and any outside change to that list show up in getCount and getView.
 */
package com.velrinia.tv.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velrinia.tv.R;
import com.velrinia.tv.models.Film;
import com.velrinia.tv.session.User;
import com.velrinia.tv.session.UserSessionManager;
import com.velrinia.tv.views.DynamicImageView;
import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

public class EpisodesAdapter extends BaseAdapter {


    private LayoutInflater mInflater;
    private ArrayList<Film> listEpisodes;
    private Context context;
    private static final String PREFS_NAME = "VELRINIAPrefs";


    public EpisodesAdapter(Context context, ArrayList<Film> listEpisodes) {
        mInflater = LayoutInflater.from(context);
        this.listEpisodes = listEpisodes;
        this.context = context;
    }

    @Override
    public int getCount() {
        return listEpisodes.size();
    }

    @Override
    public Object getItem(int position) {
        return listEpisodes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes when items before it are added or removed.
        return position;
    }

    @Override
    public View getView(final int index, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // A row is inflated only when there is no recycled view to reuse; otherwise the holder
        // saved in its tag is used again.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_episodes, null);
            holder = new ViewHolder();

            holder.title = convertView.findViewById(R.id.li_episodeName);
            holder.duration = convertView.findViewById(R.id.li_episodeDuration);
            // The watch control is made unfocusable so it does not take focus away from the row
            // itself.
            convertView.findViewById(R.id.ep_watch).setFocusable(false);
            holder.description = convertView.findViewById(R.id.li_description);
            holder.premium = convertView.findViewById(R.id.tv_premium);
            holder.free    = convertView.findViewById(R.id.tv_free);
            holder.photo = convertView.findViewById(R.id.iv_episodecover);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Film mEpisode = listEpisodes.get(index);
        if (holder != null) {
            Log.v("Episodes Adapter : ", mEpisode.getTitle() + " Episode at : " + index);

            // Both badges are hidden first because a recycled row may still show the badge of the
            // episode it held before.
            holder.free.setVisibility(View.GONE);
            holder.premium.setVisibility(View.GONE);
            UserSessionManager userSessionManager   = new UserSessionManager(context);
            User userSession    = userSessionManager.getUserSession();

            // With a session whose user is not premium, adEnabled 1 shows the free label and any
            // other value shows the premium label; with no session or a premium user, both stay
            // hidden.
            if (userSession != null && !userSession.isPremium()) {
                if(mEpisode.getAdEnabled()==1)
                    holder.free.setVisibility(View.VISIBLE);
                else
                    holder.premium.setVisibility(View.VISIBLE);
            }

            // For episode number 3 titled "Pilot", this reads "Episode 3: Pilot".
            holder.title.setText("Episode "+mEpisode.getEpisodeNo()+": "+mEpisode.getTitle());
            holder.duration.setText(mEpisode.getRunTime());

            holder.description.setText(mEpisode.getDescription());
            holder.id = String.valueOf(mEpisode.getId());
            if (mEpisode.getScreenshot(1) == null || mEpisode.getScreenshot(1) != "") {

                // The placeholder shows until the screenshot arrives, then the image fades in;
                // Glide ties the request to the target view, so a recycled row gets the new image.
                Glide.with(context)
                        .load(mEpisode.getScreenshot(1))
                        .apply(new RequestOptions().placeholder(R.drawable.photo_holder))
                        .transition(GenericTransitionOptions.with(R.anim.abc_fade_in))
                        .into(holder.photo);

            }
        } else {
            Log.v("Episodes Adapter : ", "Null Genre at : " + index);
        }
        return convertView;
    }

    /**
     * Appends to the same list the adapter reads, so getCount grows by one at once.
     */
    public void add(Film object) {
        listEpisodes.add(object);
    }

    /**
     * Caches the row's child views so getView does not look them up again on every rebind.
     */
    static class ViewHolder {
        TextView title;
        TextView duration;
        TextView free;
        TextView premium;
        TextView description;
        DynamicImageView photo;
        String id;
        String photo_url;
    }

}
