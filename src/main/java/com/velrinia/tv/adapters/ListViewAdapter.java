/*
 * Fills a ListView from two parallel string lists, titles and descriptions, matched by index, and
 * reuses rows through a ViewHolder kept in each view's tag. The row count comes from the title
 * list alone, so the description list needs at least as many entries. A title equal to "Membership
 * Settings", ignoring case and outer spaces, gets a suffix that shows whether the signed-in user
 * is premium.
 */
package com.velrinia.tv.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrinia.tv.R;
import com.velrinia.tv.session.UserSessionManager;

import java.util.List;

public class ListViewAdapter extends BaseAdapter {

    private Context context;
    /**
     * Static, so one inflater is shared by all instances, and each constructor replaces it with
     * one built from its own context.
     */
    private static LayoutInflater inflater = null;
    private List<String> d1_title;
    private List<String> d1_desc;


    public ListViewAdapter(Context context, List<String> d1_title, List<String> d1_desc) {


        this.d1_title = d1_title;
        this.d1_desc = d1_desc;
        this.context = context;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    /**
     * @return The size of the row
     */
    public int getCount() {
        return d1_title.size();
    }

    /**
     * @return The position of the item
     */
    public Object getItem(int position) {
        // Returns the position itself, not the title or description at that position.
        return position;
    }

    /**
     * @return Returns an unique number representing the item
     */
    public long getItemId(int position) {
        return position;
    }

    // Class holder
    public static class ViewHolder {

        public TextView text;
        public TextView text1;
        public LinearLayout lv_item;

    }

    /**
     * @return Returns a View that displays the data at the specified position
     *         in the data set
     */
    public View getView(int position, View view, ViewGroup parent) {

        ViewHolder holder;

        if (view == null) {
            view = inflater.inflate(R.layout.itemlistrow, null);
            holder = new ViewHolder();

            holder.lv_item = (LinearLayout) view.findViewById(R.id.lv_item);
            holder.text = (TextView) view.findViewById(R.id.tv_title);
            holder.text1 = (TextView) view.findViewById(R.id.tv_desc);
            view.setTag(holder);

        } else {
            holder = (ViewHolder) view.getTag();
        }
        if (d1_title.size() <= 0) {
            holder.text.setText("No Data");

        } else {
            holder.text.setText(d1_title.get(position));
            // The suffix starts as " (Basic User)" and changes to " (Premium User)" only when a
            // session exists and its user is premium; having no session counts as basic.
            if(d1_title.get(position).trim().equalsIgnoreCase("Membership Settings"))
            {
                holder.text.setText(d1_title.get(position)+" (Basic User)");
                UserSessionManager userSessionManager   = new UserSessionManager(context);
                if(userSessionManager.getUserSession()!=null
                    &&userSessionManager.getUserSession().isPremium())
                    holder.text.setText(d1_title.get(position)+" (Premium User)");
            }
            // Reads the description at the same index as the title, so both lists must stay in the
            // same order.
            holder.text1.setText(d1_desc.get(position));

        }

        return view;
    }

}
