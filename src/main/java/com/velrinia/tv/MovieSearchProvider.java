/*
 * Serves search suggestions to the platform search UI as a read-only content provider. A static
 * UriMatcher maps suggestion query URIs to a code, and query() accepts only that code: it takes
 * the first selection argument as the search text and hands it to getSuggestions().
 * getSuggestions() fills a fixed sample movie into a JSONObject and copies its fields, in column
 * order, into an in-memory MatrixCursor. getType() maps match codes to MIME types, and the insert,
 * delete and update calls all throw.
 */
package com.velrinia.tv;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Search provider supports <code><meta-data></code> style search suggestions. Contains
 * methods to query suggestions and build the result cursor.
 */
public class MovieSearchProvider extends ContentProvider {
    public static String AUTHORITY = "com.velrinia.tv";
    private static String TAG = "MovieSearchProvider";
    /**
     * Static fields initialize in text order, so AUTHORITY and TAG already hold their values when
     * buildUriMatcher() runs here and reads them.
     */
    private static final UriMatcher URI_MATCHER = buildUriMatcher();

    /**
     * Codes returned by URI_MATCHER.match() and switched on in query() and getType();
     * UriMatcher.NO_MATCH is -1, so none of these clash with it.
     */
    private static final int SEARCH_WORDS = 0;

    private static final int SEARCH_SUGGEST = 2;
    private static final int REFRESH_SHORTCUT = 3;

    /**
     * Item and directory MIME types that share one subtype; getType() returns the directory form
     * for SEARCH_WORDS.
     */
    public static final String DEFINITION_MIME_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE +
            "/vnd.example.android.leanback.VideoContentProvider";

    public static final String WORDS_MIME_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE +
            "/vnd.example.android.leanback.VideoContentProvider";

    /**
     * Any URI not registered here falls to NO_MATCH, which query() and getType() reject with
     * IllegalArgumentException.
     */
    private static UriMatcher buildUriMatcher() {
        UriMatcher matcher =  new UriMatcher(UriMatcher.NO_MATCH);

        Log.d(TAG, "suggest_uri_path_query: " + "search_suggest_query");

        /*
         * Searches for the search suggestion query.
         */
        matcher.addURI(AUTHORITY, "search_suggest_query", SEARCH_SUGGEST);
        matcher.addURI(AUTHORITY, "search_suggest_query" + "/*", SEARCH_SUGGEST);

        return matcher;
    }

    @Override
    public boolean onCreate() {
        Log.d(TAG, "onCreate");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // Only SEARCH_SUGGEST URIs are served; the search text comes from selectionArgs[0], so an
        // empty array fails with ArrayIndexOutOfBoundsException at the log line below.
        switch (URI_MATCHER.match(uri)) {
            case SEARCH_SUGGEST:
                /*
                 * Returns the result of search suggestion for the search words provided by user.
                 */
                if (selectionArgs == null) {
                    throw new IllegalArgumentException("selectionArgs must be provided for the Uri: "
                            + uri);
                }
                Log.d(TAG, "search suggest: "  + selectionArgs[0] + " URI: " +uri);

                return getSuggestions(selectionArgs[0]);

            default:
                throw new IllegalArgumentException("Unknown Uri: " + uri);
        }
    }

    /**
     * Builds the suggestion cursor. Currently returns a single fixed sample movie
     * regardless of the search words.
     *
     * @param query
     */
    private Cursor getSuggestions(String query) {
        query = query.toLowerCase();
        // The order here fixes each value's position in addRow() below: 15 columns, with card
        // image, audio channel config and rating style at positions 4, 9 and 12 (counting from 1).
        String[] columns = new String[] {
                BaseColumns._ID,
                SearchManager.SUGGEST_COLUMN_TEXT_1,
                SearchManager.SUGGEST_COLUMN_TEXT_2,
                SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE,
                SearchManager.SUGGEST_COLUMN_CONTENT_TYPE,
                SearchManager.SUGGEST_COLUMN_IS_LIVE,
                SearchManager.SUGGEST_COLUMN_VIDEO_WIDTH,
                SearchManager.SUGGEST_COLUMN_VIDEO_HEIGHT,
                SearchManager.SUGGEST_COLUMN_AUDIO_CHANNEL_CONFIG,
                SearchManager.SUGGEST_COLUMN_PURCHASE_PRICE,
                SearchManager.SUGGEST_COLUMN_RENTAL_PRICE,
                SearchManager.SUGGEST_COLUMN_RATING_STYLE,
                SearchManager.SUGGEST_COLUMN_RATING_SCORE,
                SearchManager.SUGGEST_COLUMN_PRODUCTION_YEAR,
                SearchManager.SUGGEST_COLUMN_DURATION,
        };

        // MatrixCursor keeps its rows in memory, so nothing backs the cursor once it is returned.
        MatrixCursor matrixCursor = new MatrixCursor(columns);
        JSONObject json = new JSONObject();

        try
        {
            // The key "_id" equals BaseColumns._ID, which lets getInt(BaseColumns._ID) below find
            // it.
            json.put("_id", 1);
            json.put(SearchManager.SUGGEST_COLUMN_TEXT_1, "Doe");
            json.put(SearchManager.SUGGEST_COLUMN_TEXT_2, "Awesome Movie");
            json.put(SearchManager.SUGGEST_COLUMN_CONTENT_TYPE, "Movie");
            json.put(SearchManager.SUGGEST_COLUMN_IS_LIVE, false);
            json.put(SearchManager.SUGGEST_COLUMN_VIDEO_WIDTH, 1280);
            json.put(SearchManager.SUGGEST_COLUMN_VIDEO_HEIGHT, 720);
            json.put(SearchManager.SUGGEST_COLUMN_PURCHASE_PRICE, 0);
            json.put(SearchManager.SUGGEST_COLUMN_RENTAL_PRICE, 0);
            json.put(SearchManager.SUGGEST_COLUMN_RATING_SCORE, 4);
            json.put(SearchManager.SUGGEST_COLUMN_PRODUCTION_YEAR, 2000);
            json.put(SearchManager.SUGGEST_COLUMN_DURATION, 80);
        }
        catch (JSONException e)
        {
            // If a put fails, the stack trace is printed and the partly filled object is still
            // used for the row.
            e.printStackTrace();
        }
        // The array holds one object, so the loop below runs once and the cursor gets at most one
        // row.
        JSONArray movieArray = new JSONArray();
        movieArray.put(json);

        for (int i = 0; i < movieArray.length();i++) {
            try {
                // Values are positional and must line up with columns; getInt and getString throw
                // JSONException when a key is missing, while the opt calls fall back to defaults
                // equal to the stored values, for example 1280 by 720 and year 2000.
                matrixCursor.addRow(new Object[]{
                        json.getInt(BaseColumns._ID),
                        json.getString(SearchManager.SUGGEST_COLUMN_TEXT_1),
                        json.getString(SearchManager.SUGGEST_COLUMN_TEXT_2),
                        null,
                        json.optString(SearchManager.SUGGEST_COLUMN_CONTENT_TYPE, "Movie"),
                        json.optBoolean(SearchManager.SUGGEST_COLUMN_IS_LIVE, false),
                        json.optInt(SearchManager.SUGGEST_COLUMN_VIDEO_WIDTH, 1280),
                        json.optInt(SearchManager.SUGGEST_COLUMN_VIDEO_HEIGHT, 720),
                        null,
                        json.optInt(SearchManager.SUGGEST_COLUMN_PURCHASE_PRICE, 0),
                        json.optInt(SearchManager.SUGGEST_COLUMN_RENTAL_PRICE, 0),
                        null,
                        json.optInt(SearchManager.SUGGEST_COLUMN_RATING_SCORE, 4),
                        json.optInt(SearchManager.SUGGEST_COLUMN_PRODUCTION_YEAR, 2000),
                        json.optInt(SearchManager.SUGGEST_COLUMN_DURATION, 80),
                });
            } catch (JSONException e) {
                // A row whose required field fails is skipped, and the cursor is still returned,
                // possibly empty.
                e.printStackTrace();
            }
        }


        return matrixCursor;
    }

    @Override
    public String getType(Uri uri) {
        // Suggestion URIs resolve to the platform suggestion MIME type, and unmatched URIs throw.
        switch (URI_MATCHER.match(uri)) {
            case SEARCH_WORDS:
                return MovieSearchProvider.WORDS_MIME_TYPE;
            case SEARCH_SUGGEST:
                return SearchManager.SUGGEST_MIME_TYPE;
            case REFRESH_SHORTCUT:
                return SearchManager.SHORTCUT_MIME_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The provider is read-only, so insert, delete and update all throw.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
