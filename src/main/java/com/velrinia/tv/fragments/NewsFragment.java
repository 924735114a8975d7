/*
 * Shows news content items in a two-column grid with pull-to-refresh and load-more hooks, using
 * the same list, grid and scroll wiring as the movies screen. onCreateView builds movieList, the
 * NewsAdapter and its listeners, then calls getNews for page 1. The load-more callback appends a
 * null row and calls getNews with the next page, and a swipe calls it for page 1. Taps open
 * NewsDetailActivity with the tapped item, and each onCreate logs one analytics event.
 */
package com.velrinia.tv.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.velrinia.tv.R;
import com.velrinia.tv.activities.NewsDetailActivity;
import com.velrinia.tv.adapters.NewsAdapter;
import com.velrinia.tv.interfaces.OnItemClickListener;
import com.velrinia.tv.interfaces.OnLoadMoreListener;
import com.velrinia.tv.models.Content;
import com.velrinia.tv.session.UserSessionManager;
import com.velrinia.tv.utils.MarginDecorationEqual;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

public class NewsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener{

    private String TAG = "News Fragmentt";

    private Context context;

    private FirebaseAnalytics mFirebaseAnalytics;

    private ProgressBar pbLoading;
    private RecyclerView recyclerView;

    private List<Content> movieList;

    private NewsAdapter adapter;

    private GridLayoutManager gridLayoutManager;
    private SwipeRefreshLayout swipeRefreshLayout;

    private boolean isResumed = true;

    public NewsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // context is taken here rather than in onCreateView because the analytics instance needs
        // it. The fragment is already attached when onCreate runs, so getActivity returns its
        // activity.
        context = getActivity();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

        Bundle params = new Bundle();
        params.putString("newsTab", "onCreate");
        // The event is named by TAG, and its single parameter newsTab is set to onCreate.
        mFirebaseAnalytics.logEvent(TAG, params);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news, container, false);

        pbLoading = (ProgressBar) view.findViewById(R.id.pb_loading);
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_news);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);

        movieList = new ArrayList<>();

        UserSessionManager userSessionManager = new UserSessionManager(context);
        if(userSessionManager.getUserSession() != null){
            userSessionManager.getUserSession().isPremium();
        }

        gridLayoutManager = new GridLayoutManager(context, 2);
        // Type 0 rows take one of two columns; types 1, 2 and 3 span both. The adapter field is
        // read lazily, after its assignment below.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                switch(adapter.getItemViewType(position)){
                    case 0:
                        return 1;
                    case 1:
                        return 2;
                    case 2:
                        return 2;
                    case 3:
                        return 2;
                }
                return -1;
            }
        });

        recyclerView.setLayoutManager(gridLayoutManager);

        // movieList is passed by reference, so rows added to it appear once the adapter is
        // notified.
        adapter = new NewsAdapter(context, movieList, R.layout.item_news_portrait, recyclerView, new OnRecyclerItemClickListener());

        recyclerView.addItemDecoration(new MarginDecorationEqual(context));
        recyclerView.setHasFixedSize(true);

        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Swipe refresh is allowed only while item 0 is fully visible.
                swipeRefreshLayout.setEnabled(gridLayoutManager.findFirstCompletelyVisibleItemPosition() == 0);

                GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();

                // Only a last visible row of view type 3 on a resumed fragment makes the adapter
                // visible.
                if (adapter.getItemViewType(lastVisibleItemPosition) == 3 && isResumed)
                    adapter.setVisible(true);
                else
                    adapter.setVisible(false);
            }
        });

        adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(int page) {
                movieList.add(null);
                // The insert notification is posted to run on a later pass of the main thread's
                // message loop, not inside the current callback.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyItemInserted(movieList.size() - 1);
                    }
                });

                getNews(page, false);
            }
        });

        // The first call asks for page 1 with the full-screen progress bar as its indicator.
        getNews(1, true);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        isResumed = false;
    }

    @Override
    public void onRefresh() {
        getNews(1, false);
    }

    /**
     * Takes the page to request and whether the full-screen bar is the indicator. onCreateView
     * passes 1 and true, onRefresh passes 1 and false, and the load-more listener passes the
     * adapter's page and false.
     */
    private void getNews(final int page, final boolean showProgress){

    }

    private class OnRecyclerItemClickListener implements OnItemClickListener {

        @Override
        public void onItemClick(View view, int position) {
            Intent intent = null;
            intent = new Intent(context, NewsDetailActivity.class);
            // The Content item is sent as a Parcelable extra under the key film.
            intent.putExtra("film", (Parcelable) movieList.get(position));
            startActivity(intent);
        }
    }

}
