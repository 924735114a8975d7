/*
 * Queues ad measurement requests in two stores: an in-memory map and an SQLite requests table,
 * both reached through the static RequestManager set by setBootstrap, which must be set before any
 * intent arrives. Intent actions add a request, confirm a send, report a failure or ask for a
 * resend, and most of them end by calling sendPendingRequests. That method resends NotSent rows
 * from the table and then eligible requests from the map. A confirmed visit request stores its
 * impression id by view id, so later requests on the same view can be sent with it.
 */
package com.valsalor.dvsdk.termor.managers;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.valsalor.dvsdk.termor.model.AdRequest2;
import com.valsalor.dvsdk.termor.model.RequestType;

import java.util.LinkedHashMap;

public class RequestService extends IntentService {

    private static String logTag = "RequestService";
    /**
     * Matches stored rows that have an impression id and are NotSent; the status is stored as its
     * enum ordinal, so reordering RequestStatus changes what stored values mean.
     */
    private static final String notSentSelection = "impressionId IS NOT NULL AND requestStatusColumn = " + AdRequest2.RequestStatus.NotSent.ordinal();
    private static RequestManager bootstrap;

    /**
     * Starts at -1 and drops by the number of rows each successful delete removes; after two
     * single-row deletes it is -3.
     */
    private static int deletedCount = -1;

    /**
     * View id to impression id from confirmed visit requests; it is static, so it lasts across
     * service instances in the same process, and a repeated view id overwrites the older value.
     */
    private static LinkedHashMap<Integer, String> impressionIds = new LinkedHashMap<>();

    public RequestService() {
        super(logTag);
    }

    public RequestService(String name) {
        super(name);
    }

    /**
     * Only changes in-memory requests when viewId is positive and the id is non-empty; the table
     * update and the cache write below run whatever the values are.
     */
    private void updateImpressionId(int viewId, String impressionId) {
        SQLiteDatabase db = bootstrap.getDatabase();
        LinkedHashMap<Integer, AdRequest2> requestMap = bootstrap.getRequests();

        if (viewId > 0 && impressionId != null && !impressionId.isEmpty()) {
            for (AdRequest2 request: requestMap.values()) {
                if (request.getViewId() == viewId) {
                    request.setImpressionId(impressionId);
                }
            }
        }

        // Writing the id into every row of this view lets persisted requests match
        // notSentSelection on the next resend pass.
        ContentValues cv = new ContentValues();
        cv.put("impressionId", impressionId);
        String whereClause = "viewId =? ";
        String[] selectionArgs = {String.valueOf(viewId)};
        db.update("requests", cv, whereClause, selectionArgs);

        impressionIds.put(viewId, impressionId);
    }

    public static void setBootstrap(RequestManager other) {
        bootstrap = other;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent is dropped before bootstrap is touched.
        if (intent == null) return;

        SQLiteDatabase db = bootstrap.getDatabase();
        LinkedHashMap<Integer, AdRequest2> requestMap = bootstrap.getRequests();

        Log.d(logTag, " RequestService onHandleIntent " + intent.getAction());
        // A null action would make this String switch throw; an unknown action does nothing but
        // log.
        switch (intent.getAction()) {
            case "add_requests_to_que": {
                // The add and success cases both read the request from this same extra key.
                AdRequest2 request = (AdRequest2) intent.getSerializableExtra("get_saved_requests_count");
                if(request == null) break;
                requestMap.put(request.getRequestId(), request);
                sendPendingRequests();
                break;
            }

            case "request_sent_successfully": {
                AdRequest2 request = (AdRequest2) intent.getSerializableExtra("get_saved_requests_count");
                if(request == null) break;
                // Only visit requests that carry an impression id pass it on to other requests of
                // the same view.
                if(request.getRequestType() == RequestType.VisitRequest && request.getImpressionId() != null) updateImpressionId(request.getViewId(), request.getImpressionId());
                if(requestMap.containsKey(request.getRequestId())) requestMap.remove(request.getRequestId());
                deletedCount -= db.delete("requests", "requestId =? ", new String[] {String.valueOf(request.getRequestId())});
                sendPendingRequests();
                break;
            }
            case "refresh_pending_requests": {
                sendPendingRequests();
                break;
            }
            case "request_sent_failed": {
                // The extra defaults to 0, so a missing id and an id of 0 are both ignored.
                int requestId = intent.getIntExtra("extra_request_id", 0);
                if (requestId == 0) break;
                // The status is reset in whichever store holds the request, so the next resend
                // pass finds it there.
                if (requestMap.containsKey(requestId))
                {
                    AdRequest2 request = requestMap.get(requestId);
                    request.setRequestStatus(AdRequest2.RequestStatus.NotSent);
                }
                else
                {
                    ContentValues cv = new ContentValues();
                    cv.put("requestStatusColumn", AdRequest2.RequestStatus.NotSent.ordinal());

                    String whereClause = "requestId =? ";
                    String[] selectionArgs = {String.valueOf(requestId)};
                    db.update("requests", cv, whereClause, selectionArgs);
                }
                break;
            }
        }
        Log.d(logTag, " RequestService onHandleIntent " + intent.getAction() + " is finished ");

    }

    /**
     * Returns false without sending anything when the manager has no bootstrap, otherwise true.
     */
    private boolean sendPendingRequests() {

        if (!bootstrap.hasBootstrap()) {
            Log.d(logTag, " sendPendingRequests no bootstrap");
            return false;
        }

        SQLiteDatabase db = bootstrap.getDatabase();

        // Grouped by requestId, so each id yields one row.
        Cursor cursor = db.query("requests", null, notSentSelection, null, "requestId", null, null, null);
        AdRequest2 request = null;
        // Each row is rebuilt into a fresh request and sent; these rebuilt objects are not added
        // to the in-memory map.
        while (cursor.moveToNext()) {
            request = new AdRequest2();
            request.setApiKey(cursor.getString(cursor.getColumnIndex("apiKey")));
            request.setWebViewUrl(cursor.getString(cursor.getColumnIndex("webViewUrl")));
            request.setMainWindowName(cursor.getString(cursor.getColumnIndex("mainWindowName")));
            request.setViewsFoundCount(cursor.getInt(cursor.getColumnIndex("viewsFoundCount")));
            request.setJavaScriptEnabled(cursor.getInt(cursor.getColumnIndex("javaScriptEnabled")) == 1);
            request.setAdWidth((float)cursor.getInt(cursor.getColumnIndex("adWidth")));
            request.setAdHeight((float)cursor.getInt(cursor.getColumnIndex("adHeight")));
            request.setMeasuredMilliseconds(cursor.getInt(cursor.getColumnIndex("measuredMilliseconds")));
            request.setInitTimeMilliseconds(cursor.getInt(cursor.getColumnIndex("initTimeMilliseconds")));
            request.setRequestType(RequestType.fromValue(cursor.getInt(cursor.getColumnIndex("type"))));
            request.setErrorMessage(cursor.getString(cursor.getColumnIndex("errorMessage")));
            request.setBuckets(new long[]{
                    cursor.getLong(cursor.getColumnIndex("buckets0")),
                    cursor.getLong(cursor.getColumnIndex("buckets1")),
                    cursor.getLong(cursor.getColumnIndex("buckets2")),
                    cursor.getLong(cursor.getColumnIndex("buckets3")),
                    cursor.getLong(cursor.getColumnIndex("buckets4")),
                    cursor.getLong(cursor.getColumnIndex("buckets5")),
                    cursor.getLong(cursor.getColumnIndex("buckets6")),
                    cursor.getLong(cursor.getColumnIndex("buckets7")),
                    cursor.getLong(cursor.getColumnIndex("buckets8")),
                    cursor.getLong(cursor.getColumnIndex("buckets9")),
                    cursor.getLong(cursor.getColumnIndex("buckets10")),
                    cursor.getLong(cursor.getColumnIndex("buckets11")),
                    cursor.getLong(cursor.getColumnIndex("buckets12"))
            });

            request.setImpressionId(cursor.getString(cursor.getColumnIndex("impressionId")));
            request.setViewId(cursor.getInt(cursor.getColumnIndex("viewId")));
            request.setRequestUrl(cursor.getString(cursor.getColumnIndex("requestUrl")));
            request.setRequestType(RequestType.fromValue(cursor.getInt(cursor.getColumnIndex("type"))));
            request.setRequestId(cursor.getInt(cursor.getColumnIndex("requestId")));
            request.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
            request.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
            request.setOrientation(cursor.getInt(cursor.getColumnIndex("orientation")));
            request.setAudioBucket(cursor.getInt(cursor.getColumnIndex("audioBucket")));
            request.setVideoRequestType(VideoRequest.VideoRequestType.fromValue(cursor.getInt(cursor.getColumnIndex("videoRequestType"))));
            request.setNative(cursor.getInt(cursor.getColumnIndex("isNative")) == 1);
            request.setAdditionalParams(cursor.getString(cursor.getColumnIndex("additionalParams")));
            bootstrap.sendRequest(request);
        }
        ContentValues cv = new ContentValues();
        cv.put("requestStatusColumn", AdRequest2.RequestStatus.Sending.ordinal());

        // All NotSent rows with an impression id become Sending in one update after the loop, so
        // the next pass does not resend them unless a failure resets them.
        db.update("requests", cv, notSentSelection, null);
        cursor.close();

        // Send queued requests that are ready, filling in a missing impression id saved from a finished visit request
        for (AdRequest2 req: bootstrap.getRequests().values())
        {
            // A request is sent when it is NotSent and either has an impression id or is a visit
            // request; a NotSent non-visit request with no id is sent only if its view has a
            // cached id. For example, a request on view 5 with no id, after a visit on view 5 was
            // confirmed with "abc", gets "abc" and is sent.
            if( (req.getImpressionId() == null && req.getRequestType() != RequestType.VisitRequest) ||
                    req.getRequestStatus() != AdRequest2.RequestStatus.NotSent)
            {
                // A request only falls through here when it has no impression id, is still
                // NotSent, and its view has a cached one.
                if (req.getImpressionId() != null || req.getRequestStatus() != AdRequest2.RequestStatus.NotSent
                        || !impressionIds.containsKey(req.getViewId()))
                    continue;
                req.setImpressionId(impressionIds.get(req.getViewId()));
            }
            bootstrap.sendRequest(req);
            // Marking it Sending keeps later passes from resending it until a failure sets it back
            // to NotSent.
            req.setRequestStatus(AdRequest2.RequestStatus.Sending);
        }

        return true;
    }

}
