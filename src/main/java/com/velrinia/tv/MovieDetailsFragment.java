/*
 * Shows the details screen for one film, built from Leanback rows. The film comes either as a
 * serialized intent extra or is fetched by its numeric id. The user's saved state for it is
 * fetched next, then either the box set's episodes or films of a related genre are loaded, and an
 * AsyncTask builds the overview row and list rows. The fields selectedMovie, userMovieDetails,
 * relatedFilmsList and episodeList carry state from the network callbacks to the row builders, so
 * userMovieDetails must be set before either builder runs. Action buttons start playback, open the
 * premium screen or change the playlist, and a successful result rebuilds the rows.
 */
package com.velrinia.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.leanback.app.BackgroundManager;
import androidx.leanback.app.DetailsFragment;
import androidx.leanback.app.RowsFragment;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.DetailsOverviewRow;
import androidx.leanback.widget.DetailsOverviewRowPresenter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnActionClickedListener;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.velrinia.tv.model.Film;
import com.velrinia.tv.model.FilmList;
import com.velrinia.tv.model.Genre;
import com.velrinia.tv.model.User;
import com.velrinia.tv.network.VELRINIAClient;
import com.velrinia.tv.network.BIGSTARJSONResponse;
import com.velrinia.tv.network.VELRINIAResponse;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.IOException;
import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

public class MovieDetailsFragment extends DetailsFragment {
	private static final String TAG = "MovieDetailsFragment";
	
    /**
     * The film on screen. It is set from the intent or the id fetch, and each row builder task
     * sets it again from its argument.
     */
    private Film selectedMovie;
    /**
     * Films for the related row. They come from the genre fetch or the RELATED_MOVIES extra, and
     * are passed on to the next details screen when a related card is clicked.
     */
    private FilmList relatedFilmsList;
    /**
     * Members of a box set. Only loadEpisodes fills this, and only the episode row builder reads
     * it.
     */
    private FilmList episodeList;
    
    /**
     * These ids mark the overview row's actions. ACTION_GO_PREMIUM is also the request code when
     * the premium screen is started for a result.
     */
    private static final int ACTION_WATCH_TRAILER = 1;
    private static final int ACTION_WATCH_PREVIEW = 2;
    private static final int ACTION_WATCH_MOVIE = 3;
    private static final int ACTION_RESUME_MOVIE = 4;
    private static final int ACTION_GO_PREMIUM = 6;
    private static final int ACTION_PLAYLIST_ADD = 7;
    private static final int ACTION_PLAYLIST_REMOVE = 8;
    private static final int ACTION_GO_TO_EPISODES = 9;
    
    /**
     * Caps both the "/limit/" part of the list URLs and the number of cards a row can show.
     */
    private static final int NUM_COLS = 10;

    private Drawable mDefaultBackground;
    private DisplayMetrics mMetrics;
    
    
    /**
     * The "items" object of the user-movie response. The builders read "streamPosition" and
     * "isInPlayList" from it, and it is never left null once a fetch succeeds.
     */
    private JSONObject userMovieDetails;
    
    /**
     * Kept in a field because Picasso holds only a weak reference to a Target, so a local target
     * could be collected before the image arrives.
     */
    private Target mBackgroundTarget;
    
    /**
     * Intent extra keys: MOVIE carries a serialized Film, RELATED_MOVIES a FilmList and
     * RELATED_GENRE a Genre.
     */
    public static final String MOVIE = "Movie";
    public static final String RELATED_MOVIES = "RelatedMovies";
    public static final String RELATED_GENRE = "RelatedGenre";

	/**
	 * When non-null, related films are fetched by this genre's url. Otherwise the list passed in
	 * the intent is used.
	 */
	Genre relatedGenre = null;
    private SharedPreferences settings;
	/**
	 * True only when the screen was opened with an "id" extra. Any pause then finishes the host
	 * activity.
	 */
	private boolean exitOnPause = false;
	private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Sets up analytics, preferences and the window background, then starts one of two loading
     * paths depending on which extras the intent carries.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate DetailsFragment");
        super.onCreate(savedInstanceState);
		// Obtain the FirebaseAnalytics instance.
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());

		Bundle bundle = new Bundle();
		bundle.putString("MovieDetail", "onCreate");
		mFirebaseAnalytics.logEvent("MovieDetail", bundle);

        // These preferences receive the last played video URL and title in play.
        settings = getActivity().getSharedPreferences("VELRINIAPrefs", Context.MODE_PRIVATE);
        // Attaching the background manager to the activity window lets a Picasso load through
        // mBackgroundTarget repaint the screen background.
        BackgroundManager bm = BackgroundManager.getInstance(getActivity());
        bm.attach(getActivity().getWindow());
        mBackgroundTarget = new PicassoBackgroundManagerTarget(bm);
        mDefaultBackground = getResources().getDrawable(R.drawable.page_background);
        mMetrics = new DisplayMetrics();
        // Screen size in pixels, used by updateBackground to resize background images to the full
        // display.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
        

		// Opened by id: the related genre is fixed to the spotlight genre and the film is fetched
		// first. For example, an id of 42 becomes the request "movies?i=42".
		if (getActivity().getIntent().hasExtra("id")) {
			this.exitOnPause = true;
			this.relatedGenre = new Genre();
			this.relatedGenre.setUrl("in-the-spotlight");
			this.relatedGenre.setName("In The Spotlight");
			long id = getActivity().getIntent().getLongExtra("id", 0);
			String film_id = String.valueOf(id);
			loadSelectedMovie(film_id);
		} else {
	        // Opened with a full Film: no fetch is needed, so the user state is requested right
	        // away.
	        selectedMovie = (Film) getActivity().getIntent().getSerializableExtra(MOVIE);
			selectedMovieLoaded();
		}
        ((VELRINIAApp)getActivity().getApplication()).getTracker(
	            VELRINIAApp.TrackerName.APP_TRACKER);
    }

	/**
	 * Paired with onStop so Google Analytics sees the activity's visible span.
	 */
	@Override
	public void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this.getActivity()).reportActivityStart(getActivity());
	}

	@Override
	public void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this.getActivity()).reportActivityStop(getActivity());
	}


    @Override
    public void onPause() {
        super.onPause();
    	// This also fires when the player or premium screen is launched on top, so in the id path
    	// leaving for playback finishes this activity.
    	if (exitOnPause) {
    		getActivity().finish();
    	}
    }

	/**
	 * Fetches the user's state for selectedMovie and then picks the next load. Box sets load
	 * episodes. Otherwise a known genre loads related films, and if there is none the intent's
	 * list is used and rows are built at once. selectedMovie must be set before this runs.
	 */
	private void selectedMovieLoaded() {
		final AlertDialog.Builder alertbox = new AlertDialog.Builder(getActivity());
		Log.v(TAG, "Getting User Movie info: ");
		VELRINIAClient.get(this.getString(R.string.url_user_movie) + "/film/" + selectedMovie.getId(), null, new BIGSTARJSONResponse() {
			
			@Override
			public void onJSONSuccess(JSONObject response) {	
				// The intent's genre is read only when the id path did not already set one.
				if (MovieDetailsFragment.this.relatedGenre == null)
					MovieDetailsFragment.this.relatedGenre = (Genre) getActivity().getIntent().getSerializableExtra(RELATED_GENRE);

				// optJSONObject gives null when "items" is missing or not an object; an empty
				// object then stands for no saved state, as the row builders read it directly.
				userMovieDetails = response.optJSONObject("items");
				if (userMovieDetails == null) userMovieDetails = new JSONObject();
				
				// In the box-set path related films are not fetched, so the episode builder shows
				// a related row only when relatedFilmsList was already set.
				if (selectedMovie.getHasEpisodes()) {
					loadEpisodes();
				} else {
					if (relatedGenre != null) {
						loadRelatedFilms(relatedGenre.getUrl());
					} else {
						// This can be null when the extra is absent. The builder then adds no
						// related row.
						relatedFilmsList = (FilmList)getActivity().getIntent().getSerializableExtra(RELATED_MOVIES);
						new DetailRowBuilderTask().execute(selectedMovie);					
					}					
				}

				// Set again on each successful fetch, so card clicks are handled only once user
				// state is known.
				setOnItemViewClickedListener(getDefaultItemClickedListener());
			}

			@Override
			public void onFailure(String message) {
				// Retry runs the whole method again. Cancel closes the activity.
				alertbox.setMessage(getString(R.string.server_user_error));
				alertbox.setPositiveButton(getString(R.string.server_error_retry), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						selectedMovieLoaded();
					}
				});

				alertbox.setNegativeButton(getString(R.string.server_error_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						getActivity().finish();
					}
				});

				alertbox.show();				
			}
		});
	}

	/**
	 * Requests up to NUM_COLS films of the box set and then builds the episode layout. For
	 * example, film id 123 gives "movies/boxset/123/limit/10".
	 */
	private void loadEpisodes() {
		final AlertDialog.Builder alertbox = new AlertDialog.Builder(getActivity());
		Log.v(TAG, "Getting Episodes: ");
		String url = "movies/boxset/" + selectedMovie.getId();
        url += "/limit/" + NUM_COLS;

		// This stays an empty list until a successful response replaces it. The builder runs only
		// after that.
		episodeList = new FilmList();
		VELRINIAClient.get(url , null, new VELRINIAResponse(FilmList.class) {

			@Override
			public void onJSONSuccess(Object response) {
				episodeList = (FilmList) response;
				new DetailEpisodeRowBuilderTask().execute(selectedMovie);									
			}

			@Override
			public void onFailure(String message) {
				// Retry repeats only the episode request. Cancel closes the activity.
				alertbox.setMessage(getString(R.string.server_episodes_error));
				alertbox.setPositiveButton(getString(R.string.server_error_retry), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						loadEpisodes();
					}
				});

				alertbox.setNegativeButton(getString(R.string.server_error_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						getActivity().finish();
					}
				});

				alertbox.show();				
			}
		});
	}

	/**
	 * Requests films of a genre and builds the standard layout whether the request succeeds or
	 * fails.
	 */
	private void loadRelatedFilms(String genre) {
		@SuppressWarnings("unused")
		final AlertDialog.Builder alertbox = new AlertDialog.Builder(getActivity());
		Log.v(TAG, "Getting Related films: ");
		String url = "movies/genre/" + genre;
		// Non-premium users get "/po/true" added. For example, genre "in-the-spotlight" gives
		// "movies/genre/in-the-spotlight/po/true/limit/10", while premium users get the same URL
		// without "/po/true".
		if (!User.isPremium()) {
			url += "/po/true";
		}
        url += "/limit/" + NUM_COLS;

		// On failure this empty list stays in place, and because its size 0 is not above 4 the
		// rows are built without a related row.
		relatedFilmsList = new FilmList();
		Log.v(TAG, "Getting Related films:  " + url);
		VELRINIAClient.get(url , null, new VELRINIAResponse(FilmList.class) {

			@Override
			public void onJSONSuccess(Object response) {
				relatedFilmsList = (FilmList) response;
				new DetailRowBuilderTask().execute(selectedMovie);									
			}

			@Override
			public void onFailure(String message) {
				Log.v(TAG, "Loading Related Films:" + (message == null? "unknown" : message));
				// A failed related request does not block the screen: the overview row is still
				// built.
				new DetailRowBuilderTask().execute(selectedMovie);									
			}
		});
	}

	/**
	 * Fetches a film by id and hands the first match to selectedMovieLoaded.
	 */
	private void loadSelectedMovie(final String film_id) {
		final AlertDialog.Builder alertbox = new AlertDialog.Builder(getActivity());
		final ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setCancelable(true);
		
		VELRINIAClient.get("movies?i=" + film_id, null, new VELRINIAResponse(FilmList.class) {

			@Override
			public void onJSONSuccess(Object response) {
				FilmList thisList = (FilmList) response;
				// An empty result goes down the failure path, so it gets the same retry dialog as
				// a network error.
				if (thisList.getSize() < 1) {
					onFailure("Film was not found.");
				} else {
					dialog.dismiss();
					selectedMovie = thisList.getFilm(0);
					setOnItemViewClickedListener(getDefaultItemClickedListener());
					selectedMovieLoaded();
				}
			}
			@Override
			public void onFailure(String message) {
				dialog.dismiss();
				// The dialog text comes from a string resource, not from the message argument.
				alertbox.setMessage(getString(R.string.genre_server_error));
				alertbox.setPositiveButton(getString(R.string.server_error_retry), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						loadSelectedMovie(film_id);
					}
				});

				alertbox.setNegativeButton(getString(R.string.server_error_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						getActivity().finish();
					}
				});

				alertbox.show();				
			}
		});
	}

    /**
     * Handles clicks on cards in the list rows. An episode plays from the start when the user is
     * premium or the episode is ad-enabled, and otherwise the premium screen opens. Any other film
     * opens a new details screen that receives the current related list.
     */
    protected OnItemViewClickedListener getDefaultItemClickedListener() {
        return new OnItemViewClickedListener() {
            @Override
            public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
                if (item instanceof Film) {
                    Film f = (Film) item;
                    if (f.getIsEpisode()) { 
                    	if (User.isPremium() || f.getAdEnabled() == 1) {
                            play(0, 0, f);                    		
                    	} else {
                            Intent intent = new Intent(getActivity(), GoPremiumActivity.class);
                            startActivityForResult(intent, ACTION_GO_PREMIUM, null);               	
                    	}
                    } else {
	                    Log.d(TAG, "Item: " + item.toString());
	                    Intent intent = new Intent(getActivity(), MoviesActivity.class);
	                    intent.putExtra(MovieDetailsFragment.MOVIE, f);
	                    intent.putExtra(MovieDetailsFragment.RELATED_MOVIES, relatedFilmsList);
	                    startActivity(intent);                    	
                    }
                }
            }
        };
    }

    /**
     * Loads the image at uri, scaled to the full display size, into the window background. If the
     * load fails, the default page background is shown instead.
     */
    protected void updateBackground(URI uri) {
    	 Log.d(TAG, "uri" + uri);
    	 Log.d(TAG, "metrics" + mMetrics.toString());
         Picasso.with(getActivity())
         		.load(uri.toString())
         		.resize(mMetrics.widthPixels, mMetrics.heightPixels)
         		.error(mDefaultBackground)
         		.into(mBackgroundTarget);
    }

    /**
     * Converts density-independent pixels to pixels and rounds to the nearest one. For example, 48
     * dp at density 1.5 gives 72, and at density 1.33 gives 63.84, which rounds to 64.
     */
    public static int dpToPx(int dp, Context ctx) {
        float density = ctx.getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * Builds the overview row for a single film. doInBackground runs off the main thread because
     * Picasso's get() loads the poster synchronously. onPostExecute then assembles the adapter on
     * the main thread.
     */
    private class DetailRowBuilderTask extends AsyncTask<Film, Integer, DetailsOverviewRow> {
        @Override
        protected DetailsOverviewRow doInBackground(Film... movies) {
        	selectedMovie = movies[0];	
            // A stored position above 0 means playback was left partway, which adds a Resume
            // action ahead of Start again.
            int resumePosition = userMovieDetails.optInt("streamPosition",0);
            DetailsOverviewRow row = new DetailsOverviewRow(selectedMovie);
            Bitmap poster;
            
            // If the poster fails to load, the row is shown without an image.
            try {
            	poster = Picasso.with(getActivity()).load(selectedMovie.getThumbnail()).get();
                row.setImageBitmap(getActivity(),poster);                                
            } catch (IOException e) {
                /* No image */
            }

            // See if user is premium, and then design the action list accordingly
            if (User.isPremium()) {
                //check if this movie has already been viewed
               	if (resumePosition > 0) {
               		// The second label reads HD or SD from the film's getHD flag.
               		row.addAction(new Action(ACTION_RESUME_MOVIE, getResources().getString(R.string.watch_resume), getResources().getString(selectedMovie.getHD()? R.string.watch_movie_HD: R.string.watch_movie_SD)));
                    row.addAction(new Action(ACTION_WATCH_MOVIE, getResources().getString(R.string.watch_start_again), getResources().getString(selectedMovie.getHD()? R.string.watch_movie_HD: R.string.watch_movie_SD)));
            	} else {
                    row.addAction(new Action(ACTION_WATCH_MOVIE, getResources().getString(R.string.watch_movie), getResources().getString(selectedMovie.getHD()? R.string.watch_movie_HD: R.string.watch_movie_SD)));                		
            	}    
               	
               	// The flag is logged both as a string and as a boolean. optBoolean also accepts
               	// the string "true".
               	Log.v(TAG, "Movie in playlist? : " + userMovieDetails.optString("isInPlayList", "false") + " as string as boolen = " + (userMovieDetails.optBoolean("isInPlayList", false)? "true" : "false"));
               	
               	if (!userMovieDetails.optBoolean("isInPlayList", false)) {
                    row.addAction(new Action(ACTION_PLAYLIST_ADD, getResources().getString(R.string.add_to_playlist), getResources().getString(R.string.add_to_playlist_2)));                		
               	} else {
                    row.addAction(new Action(ACTION_PLAYLIST_REMOVE, getResources().getString(R.string.remove_from_playlist), getResources().getString(R.string.remove_from_playlist_2)));                	
               	}
                
            	if (selectedMovie.getHasTrailer()) row.addAction(new Action(ACTION_WATCH_TRAILER, getResources().getString(R.string.watch_trailer), getResources().getString(R.string.watch_trailer_2)));                    	
            } else {
                // For example, a non-premium user with an ad-enabled HD film, no saved position
                // and not in the playlist gets Watch (SD), a Watch (HD) button that opens the
                // premium screen, and Add to playlist.
                if (selectedMovie.getAdEnabled() == 1) {
                	if (resumePosition > 0) {
                		row.addAction(new Action(ACTION_RESUME_MOVIE, getResources().getString(R.string.watch_resume), getResources().getString(R.string.watch_movie_SD)));
                        row.addAction(new Action(ACTION_WATCH_MOVIE, getResources().getString(R.string.watch_start_again), getResources().getString(R.string.watch_movie_SD)));                		
                	} else {
                		row.addAction(new Action(ACTION_WATCH_MOVIE, getResources().getString(R.string.watch_movie), getResources().getString(R.string.watch_movie_SD)));
                	}

                	if (selectedMovie.getHD()) {
                		// This HD-labelled watch button carries the premium action id, so clicking
                		// it opens the premium screen rather than playback.
                		row.addAction(new Action(ACTION_GO_PREMIUM, getResources().getString(R.string.watch_movie), getResources().getString(R.string.watch_movie_HD)));                		
                	}
                
                	if (!userMovieDetails.optBoolean("isInPlayList", false)) {
                        row.addAction(new Action(ACTION_PLAYLIST_ADD, getResources().getString(R.string.add_to_playlist), getResources().getString(R.string.add_to_playlist_2)));                		
                   	} else {
                        row.addAction(new Action(ACTION_PLAYLIST_REMOVE, getResources().getString(R.string.remove_from_playlist), getResources().getString(R.string.remove_from_playlist_2)));                	
                   	}

                	// Non-HD ad-enabled films show a plain Go Premium button instead of the HD
                	// one.
                	if (!selectedMovie.getHD()) {
                        row.addAction(new Action(ACTION_GO_PREMIUM, getResources().getString(R.string.go_premium), getResources().getString(R.string.go_premium_2)));	                		                		
                	}
                } else {
                    if (selectedMovie.getHasTrailer()) {
                        row.addAction(new Action(ACTION_WATCH_TRAILER, getResources().getString(R.string.watch_trailer), getResources().getString(R.string.watch_trailer_2)));                    	
                    } else {
                       	if (!userMovieDetails.optBoolean("isInPlayList", false)) {
                            row.addAction(new Action(ACTION_PLAYLIST_ADD, getResources().getString(R.string.add_to_playlist), getResources().getString(R.string.add_to_playlist_2)));                		
                       	} else {
                            row.addAction(new Action(ACTION_PLAYLIST_REMOVE, getResources().getString(R.string.remove_from_playlist), getResources().getString(R.string.remove_from_playlist_2)));                	
                       	}
                    }
                    row.addAction(new Action(ACTION_GO_PREMIUM, getResources().getString(R.string.go_premium), getResources().getString(R.string.go_premium_2)));
                }
            }
            
            return row;
        }
        /**
         * Maps overview rows and list rows to their presenters, wires the action buttons, and
         * installs a new adapter.
         */
        @Override
		protected void onPostExecute(DetailsOverviewRow row) {
            ClassPresenterSelector presenterSelector = new ClassPresenterSelector();
            DetailsOverviewRowPresenter dorPresenter =
                    new DetailsOverviewRowPresenter(new DetailsDescriptionPresenter());
            
            dorPresenter.setBackgroundColor(getResources().getColor(R.color.detail_background));
            dorPresenter.setStyleLarge(true);
            dorPresenter.setOnActionClickedListener(new OnActionClickedListener() {
                @Override
                public void onActionClicked(Action action) {
                    switch ((int) action.getId()) {
                        case ACTION_WATCH_TRAILER:
                            // Type 2 is the trailer stream. The movie actions use type 0.
                            play(2);
                            break;
                        case ACTION_WATCH_MOVIE:
                            play(0);
                            break;
                        case ACTION_RESUME_MOVIE:
                            // The position is read again when clicked, so it reflects the latest
                            // userMovieDetails after a rebuild.
                            int resumePosition = userMovieDetails.optInt("streamPosition",0);
                        	resume(0, resumePosition);
                            break;
                        case ACTION_GO_PREMIUM:
                            Intent intent = new Intent(getActivity(), GoPremiumActivity.class);
                            startActivityForResult(intent, ACTION_GO_PREMIUM, null);               
                            break;
                        case ACTION_PLAYLIST_ADD:
                        case ACTION_PLAYLIST_REMOVE:
                        	// Anonymous users are sent to the premium screen instead of changing a
                        	// playlist.
                        	if (!User.isAnonymous()) {
                        		managePlayList((int) action.getId());
                        	} else {
                                intent = new Intent(getActivity(), GoPremiumActivity.class);
                                startActivityForResult(intent, ACTION_GO_PREMIUM, null);                            		
                        	}
                        	break;
                        default:
                            Toast.makeText(getActivity(), action.toString(), Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            });
            presenterSelector.addClassPresenter(DetailsOverviewRow.class, dorPresenter);
            presenterSelector.addClassPresenter(ListRow.class,
                    new ListRowPresenter());
            
            ArrayObjectAdapter adapter = new ArrayObjectAdapter(presenterSelector);
            
            adapter.add(row);
            
            String subcategories[] = {
                    getString(R.string.related_movies)
            };
           
            // The list is capped at NUM_COLS, and the row is added only when more than 4 films
            // remain before the current film is dropped. For example, 12 films are cut to 10, and
            // one of them being the shown film leaves 9 cards. With 5 films including the current
            // one, 4 cards are shown. With 4 films there is no row.
            if (relatedFilmsList != null) {
	            ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(new CardPresenter());
	            int relatedFilms = relatedFilmsList.getSize() > NUM_COLS? NUM_COLS: relatedFilmsList.getSize();
	            if (relatedFilms > 4) {
		            for (int j = 0; j < relatedFilms; j++) {
						if (relatedFilmsList.getFilm(j).getId() != selectedMovie.getId())
		            		listRowAdapter.add(relatedFilmsList.getFilm(j));
		            }
		            HeaderItem header = new HeaderItem(0, subcategories[0]);
		            adapter.add(new ListRow(header, listRowAdapter));
	            }
            }
            
            // Replacing the adapter redraws every row, which is how updateButtons refreshes the
            // actions.
            setAdapter(adapter);
        }
    }


    
    /**
     * Builds the layout for a box set. It has a Watch episodes action, the playlist toggle and
     * tier-based extras, and no resume action. The episode row comes first, then any related row.
     */
    private class DetailEpisodeRowBuilderTask extends AsyncTask<Film, Integer, DetailsOverviewRow> {
        @Override
        protected DetailsOverviewRow doInBackground(Film... movies) {
        	Film thisMovie = movies[0];
            selectedMovie = thisMovie;
            DetailsOverviewRow row = new DetailsOverviewRow(thisMovie);
            Bitmap poster;
            
            try {
            	poster = Picasso.with(getActivity()).load(thisMovie.getThumbnail()).get();
                row.setImageBitmap(getActivity(),poster);                                
            } catch (IOException e) {
                /* No image */
            }

           	// Always the first action. Clicking it moves the focus down to the episode list.
           	row.addAction(new Action(ACTION_GO_TO_EPISODES, getString(R.string.watch_episode), getString(R.string.watch_episode_2)));               	

           	if (!userMovieDetails.optBoolean("isInPlayList", false)) {
                row.addAction(new Action(ACTION_PLAYLIST_ADD, getResources().getString(R.string.add_to_playlist), getResources().getString(R.string.add_to_playlist_2)));                		
           	} else {
                row.addAction(new Action(ACTION_PLAYLIST_REMOVE, getResources().getString(R.string.remove_from_playlist), getResources().getString(R.string.remove_from_playlist_2)));                	
           	}
	        // Premium users get only a trailer button beyond the shared actions. Non-premium users
	        // always get one action that opens the premium screen or plays the trailer: ad-enabled
	        // HD films get an HD watch label, ad-enabled SD films get Go Premium, and the others
	        // get the trailer if there is one, otherwise Go Premium.
	        if (User.isPremium()) {
            	if (thisMovie.getHasTrailer()) row.addAction(new Action(ACTION_WATCH_TRAILER, getResources().getString(R.string.watch_trailer), getResources().getString(R.string.watch_trailer_2)));                    	
	        } else {
	            if (thisMovie.getAdEnabled() == 1) {
	                if (thisMovie.getHD()) {
	               		row.addAction(new Action(ACTION_GO_PREMIUM, getResources().getString(R.string.watch_movie), getResources().getString(R.string.watch_movie_HD)));                		                		
	                } else {
	                    row.addAction(new Action(ACTION_GO_PREMIUM, getResources().getString(R.string.go_premium), getResources().getString(R.string.go_premium_2)));
	                }
	        	} else if (thisMovie.getHasTrailer()) {
	                row.addAction(new Action(ACTION_WATCH_TRAILER, getResources().getString(R.string.watch_trailer), getResources().getString(R.string.watch_trailer_2)));                    	
	            } else {
	                row.addAction(new Action(ACTION_GO_PREMIUM, getResources().getString(R.string.go_premium), getResources().getString(R.string.go_premium_2)));
	            }	        	
	        } 
            
            return row;
        }
        @Override
		protected void onPostExecute(DetailsOverviewRow row) {
            ClassPresenterSelector presenterSelector = new ClassPresenterSelector();
            DetailsOverviewRowPresenter dorPresenter =
                    new DetailsOverviewRowPresenter(new DetailsDescriptionPresenter());
            
            dorPresenter.setBackgroundColor(getResources().getColor(R.color.detail_background));
            dorPresenter.setStyleLarge(true);
            dorPresenter.setOnActionClickedListener(new OnActionClickedListener() {
                @Override
                public void onActionClicked(Action action) {
                    switch ((int) action.getId()) {
                        case ACTION_WATCH_TRAILER:
                            play(2);
                            break;
                        case ACTION_WATCH_MOVIE:
                            play(0);
                            break;                                             
                        case ACTION_GO_PREMIUM:
                            Intent intent = new Intent(getActivity(), GoPremiumActivity.class);
                            startActivityForResult(intent, ACTION_GO_PREMIUM, null);               
                            break;
                        case ACTION_PLAYLIST_ADD:
                        case ACTION_PLAYLIST_REMOVE:
                        	if (!User.isAnonymous()) {
                        		managePlayList((int) action.getId());
                        	} else {
                                intent = new Intent(getActivity(), GoPremiumActivity.class);
                                startActivityForResult(intent, ACTION_GO_PREMIUM, null);                            		
                        	}
                        	break;
                        case ACTION_GO_TO_EPISODES:
                        	// Position 1 is the first row after the overview. That is the episode
                        	// row whenever episodeList is non-null.
                        	RowsFragment rf = (RowsFragment)getChildFragmentManager().findFragmentById(R.id.details_rows_dock); 
                        	rf.setSelectedPosition(1);                        
                        	break;
                        default:
                            Toast.makeText(getActivity(), action.toString(), Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            });
            presenterSelector.addClassPresenter(DetailsOverviewRow.class, dorPresenter);
            presenterSelector.addClassPresenter(ListRow.class,
                    new ListRowPresenter());
            
            ArrayObjectAdapter adapter = new ArrayObjectAdapter(presenterSelector);
            
            adapter.add(row);
            
            String subcategories[] = {
                getString(R.string.episodes),
                getString(R.string.related_movies)
            };

            // Unlike the related row there is no minimum here: the episode row is added even when
            // empty, with the current film left out.
            if (episodeList != null) {
           		ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(new EpisodePresenter());
                int relatedFilms = episodeList.getSize() > NUM_COLS? NUM_COLS: episodeList.getSize();
	            for (int j = 0; j < relatedFilms; j++) {
					if (episodeList.getFilm(j).getId() != selectedMovie.getId())
	            		listRowAdapter.add(episodeList.getFilm(j));
	            }
	            HeaderItem header = new HeaderItem(0, subcategories[0]);
	            adapter.add(new ListRow(header, listRowAdapter));
            }
            if (relatedFilmsList != null) {
	            ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(new CardPresenter());
	            int relatedFilms = relatedFilmsList.getSize() > NUM_COLS? NUM_COLS: relatedFilmsList.getSize();
	            if (relatedFilms > 4) {
		            for (int j = 0; j < relatedFilms; j++) {
						if (relatedFilmsList.getFilm(j).getId() != selectedMovie.getId())
		            		listRowAdapter.add(relatedFilmsList.getFilm(j));
		            }
		            // Header id 1 keeps this row distinct from the episode row's header 0.
		            HeaderItem header = new HeaderItem(1, subcategories[1]);
		            adapter.add(new ListRow(header, listRowAdapter));
            	}
            }
            
            
            setAdapter(adapter);
        }
    }
    
	/**
	 * Plays selectedMovie from the start. Type 0 is the movie and type 2 is the trailer.
	 */
	private void play(int type){
		this.play(type, 0, selectedMovie);
	}
	
	/**
	 * Plays selectedMovie from a saved offset, which is passed through to the player as
	 * "position".
	 */
	private void resume(int type, int startFrom){
		this.play(type, startFrom, selectedMovie);
	}
	
	/**
	 * Fetches stream details for aMovie and starts the player with them. The resume URL and title
	 * are saved first, so they are stored even when the request fails.
	 */
	private void play(int type, int position, final Film aMovie) {
		final AlertDialog.Builder alertbox = new AlertDialog.Builder(getActivity());
		String urlString = aMovie.getStreamURL(getActivity().getBaseContext(), "", true, type);
		
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("resume_url", aMovie.getVideoUrl());
		editor.putString("movie_title", aMovie.getTitle());
		// commit writes synchronously, so the values are stored before the request starts.
		editor.commit();
		
		//check if this should have ads
		final boolean showAds = (type == 0 && aMovie.getAdEnabled() == 1 && !User.isPremium());
		final int resume_position = position;
		final int stream_type = type;
		
		VELRINIAClient.get(urlString, null, new BIGSTARJSONResponse() {

			@Override
			public void onJSONSuccess(JSONObject response) {
				JSONObject streamInfo;
				try {
					// The response must contain items.film. If it does not, the JSONException is
					// only printed: no player starts and no dialog is shown.
					streamInfo = response.getJSONObject("items").getJSONObject("film");
					// The start offset travels inside the stream JSON, so the player reads it from
					// the same string.
					streamInfo.put("position", resume_position);

					Intent intent = new Intent(getActivity(), VELRINIAPlayerActivitySpotX.class);
	            	intent.putExtra("type", stream_type);
					intent.putExtra(getResources().getString(R.string.movie), aMovie);
					intent.putExtra(getResources().getString(R.string.should_start), true);
					intent.putExtra(getResources().getString(R.string.stream_info), streamInfo.toString());
					
					//ads
					int adCluster = streamInfo.optInt("adCluster",3);
					int adInterval = streamInfo.optInt("adInterval",420);
					intent.putExtra("adSeconds", adInterval);
					intent.putExtra("adsPerSpot", adCluster);
					intent.putExtra("show_ads", showAds);	
					
					// Request code 5 marks playback. A RESULT_OK from it triggers updateButtons in
					// onActivityResult.
					startActivityForResult(intent, 5);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(String message) {
				alertbox.setMessage(getString(R.string.server_error_playback));
				alertbox.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Retry calls the one-argument play, so it restarts with selectedMovie at
						// position 0.
						play(stream_type);
					}
				});

				alertbox.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						getActivity().finish();
					}
				});

				alertbox.show();	
			}
		});
	}
	
	/**
	 * Fetches the user state again and reruns the matching builder. The episode and related lists
	 * already loaded are reused, not fetched again.
	 */
	private void updateButtons() {
		final AlertDialog.Builder alertbox = new AlertDialog.Builder(getActivity());
		Log.v(TAG, "Updated Buttons, Get User Movie info and then refresh ");
		VELRINIAClient.get(this.getString(R.string.url_user_movie) + "/film/" + selectedMovie.getId(), null, new BIGSTARJSONResponse() {
			@Override
			public void onJSONSuccess(JSONObject response) {			
				userMovieDetails = response.optJSONObject("items");
				if (userMovieDetails == null) userMovieDetails = new JSONObject();
				if (selectedMovie.getHasEpisodes()) {
					new DetailEpisodeRowBuilderTask().execute(selectedMovie);
				} else {
					new DetailRowBuilderTask().execute(selectedMovie);
				}
			}

			@Override
			public void onFailure(String message) {
				alertbox.setMessage(getString(R.string.server_user_error));
				alertbox.setPositiveButton(getString(R.string.server_error_retry), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Retry goes through selectedMovieLoaded, which also fetches the episode
						// or related lists again before rebuilding.
						selectedMovieLoaded();
					}
				});

				alertbox.setNegativeButton(getString(R.string.server_error_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						getActivity().finish();
					}
				});

				alertbox.show();				
			}
		});
	}
	
	/**
	 * Adds selectedMovie to the user's playlist or removes it, using id plus either del=true or
	 * add=true, then refreshes the buttons.
	 */
	private void managePlayList(final int action) {
        RequestParams params = new RequestParams();
        params.add("id", "" + selectedMovie.getId());
        if (action == ACTION_PLAYLIST_REMOVE) {
            params.add("del", "true");     
        } else {
            params.add("add", "true");            
        }
		
        VELRINIAClient.get(this.getString(R.string.url_playlist_control), params, new BIGSTARJSONResponse() {
			
			@Override
			public void onJSONSuccess(JSONObject response) {	
				Log.v(TAG, "Add/remove To PlayList Success");
				try {
					// updateButtons replaces this object when its fetch succeeds, so the local
					// flag remains only if that fetch fails.
					userMovieDetails.put("isInPlayList", action != ACTION_PLAYLIST_REMOVE);	
					updateButtons();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(String errorMessage) {
		        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		        builder.setMessage(errorMessage == null? getString(R.string.general_server_error) : errorMessage);

		        builder.setPositiveButton(getString(R.string.server_error_retry), new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		                managePlayList(action);
		            }
		        });
		        // Cancel leaves the playlist and the buttons as they were.
		        builder.setNegativeButton(getString(R.string.server_error_cancel), new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		            	//do nothing
		            }
		        });
		        builder.show();
			}
		});
	}

	/**
	 * Any child activity that returns RESULT_OK causes a refresh, whatever the request code. For
	 * example, coming back from the premium screen with OK rebuilds the actions, because
	 * User.isPremium is read at build time.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (Activity.RESULT_OK == resultCode)
		{						
			updateButtons();
		}
	}
}
