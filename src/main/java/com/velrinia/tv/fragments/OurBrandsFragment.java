/*
 * Lists a fixed set of brands, each with a logo, title and URL, in a one-column list, and opens a
 * brand's URL in whatever app handles it when tapped. getBrandList builds the entries once per
 * onCreateView from a drawable array and two string-array resources, matched by index. It adds
 * them to brandsList, which the inner adapter shares by reference. If no installed app accepts the
 * view intent, a toast is shown instead.
 */
package com.velrinia.tv.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velrinia.tv.R;
import com.velrinia.tv.interfaces.OnItemClickListener;
import com.velrinia.tv.utils.MarginDecorationEqual;

import java.util.ArrayList;
import java.util.List;

public class OurBrandsFragment extends Fragment {

    private String TAG = "OurBrandsFragment";

    private Context context;

    private ProgressBar pbLoading;

    private RecyclerView recyclerView;
    private List<Brand> brandsList;
    private BrandsAdapter adapter;

    public OurBrandsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.i("Fragment", TAG);
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_genres, container, false);

        // context is taken in onCreateView and later used by the adapter and the toast.
        context = getActivity();

        pbLoading = (ProgressBar) view.findViewById(R.id.pb_loading);

        recyclerView = (RecyclerView) view.findViewById(R.id.rv_genre);

        // A grid with one span, so each brand gets its own full-width row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 1);
        recyclerView.setLayoutManager(gridLayoutManager);

        recyclerView.addItemDecoration(new MarginDecorationEqual(context));
        recyclerView.setHasFixedSize(true);

        brandsList = new ArrayList<>();
        adapter = new BrandsAdapter(context, brandsList, R.layout.item_our_brands, new OnRecyclerItemClickListener());
        recyclerView.setAdapter(adapter);

        getBrandList();

        return view;
    }

    /**
     * Titles, URLs and logos are paired by index. brand_url must have at least as many entries as
     * brand_names, and brandLogo holds 14 ids, so a fifteenth title throws
     * ArrayIndexOutOfBoundsException.
     */
    private void getBrandList() {

        int[] brandLogo = {R.drawable.icon_comedy, R.drawable.icon_horror, R.drawable.icon_artofseduction,
                R.drawable.icon_bigstarlatino, R.drawable.icon_blackworld, R.drawable.icon_bollywood,
                R.drawable.icon_docworld, R.drawable.icon_extreme, R.drawable.icon_filmfest,
                R.drawable.icon_foreignfilm, R.drawable.icon_freemovies, R.drawable.icon_jagged, R.drawable.icon_lgbt,
                R.drawable.icon_equality};

        String[] brandTitle = getResources().getStringArray(R.array.brand_names);
        String[] brandDesc = getResources().getStringArray(R.array.brand_description);
        String[] brandUrl = getResources().getStringArray(R.array.brand_url);

        Brand brand;
        // The title array sets the count, so extra URLs or logos beyond it are not shown.
        for(int i = 0; i< brandTitle.length; i++){
            brand = new Brand();
            brand.setTitle(brandTitle[i]);
            brand.setUrl(brandUrl[i]);
            brand.setImageDrawable(brandLogo[i]);

            brandsList.add(brand);
        }

        // One full notification after all rows are added, since the list started empty.
        adapter.notifyDataSetChanged();

    }

    /**
     * Its context and brandsList fields shadow the fragment's fields of the same names. The
     * constructor receives the fragment's list, so both refer to one list. Every row is inflated
     * from the single layout resource it is given.
     */
    private class BrandsAdapter extends RecyclerView.Adapter<BrandsAdapter.MyViewHolder>{

        private int itemLayoutResource;

        private Context context;

        private List<Brand> brandsList;

        private OnItemClickListener onItemClickListener;

        public BrandsAdapter(Context context, List<Brand> brandsList, int itemLayoutResource, OnItemClickListener onItemClickListener){
            this.context = context;
            this.brandsList = brandsList;
            this.itemLayoutResource = itemLayoutResource;
            this.onItemClickListener = onItemClickListener;
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            private TextView tvTitle;
            private ImageView ivIcon;
            int viewType;

            private View itemView;

            /**
             * Stores the view type it is handed, and finds the title and icon views once so
             * binding does not look them up again.
             */
            public MyViewHolder(View view, int viewType) {
                super(view);

                this.viewType = viewType;
                tvTitle = (TextView) view.findViewById(R.id.tv_title);
                ivIcon = (ImageView) view.findViewById(R.id.iv_icon);
                this.itemView = view;
            }
        }

        @Override
        public BrandsAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent,
                                                             int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(itemLayoutResource, parent, false);
            return new BrandsAdapter.MyViewHolder(itemView, viewType);
        }

        @Override
        public void onBindViewHolder(final BrandsAdapter.MyViewHolder holder, int position) {
            Brand brand = brandsList.get(position);

            holder.tvTitle.setText(brand.getTitle());
            holder.ivIcon.setImageResource(brand.getImageDrawable());

            // The position is read from the holder when the click happens, not captured at bind
            // time, so it reflects the row's current adapter position.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    onItemClickListener.onItemClick(view, holder.getAdapterPosition());
                }
            });
        }

        @Override
        public int getItemCount() {
            return brandsList.size();
        }
    }

    private class OnRecyclerItemClickListener implements OnItemClickListener {

        @Override
        public void onItemClick(View view, int position) {
            try{
                // Uri.parse takes the brand's URL string as it stands. Any app that handles
                // ACTION_VIEW for it may open it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(brandsList.get(position).getUrl()));
                startActivity(intent);
            }catch (ActivityNotFoundException e){
                // Shown when startActivity throws ActivityNotFoundException because no app handles
                // the intent.
                Toast.makeText(context, "No application can handle this request.",
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Holds only a title, a URL and a drawable resource id. No description is stored.
     */
    private class Brand{

        private String title;
        private String url;
        private int image_drawable;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }


        public int getImageDrawable() {
            return image_drawable;
        }

        public void setImageDrawable(int image_drawable) {
            this.image_drawable = image_drawable;
        }
    }

}
