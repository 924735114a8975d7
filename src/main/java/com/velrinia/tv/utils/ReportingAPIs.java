/*
 * Sends ad-display and stream-playback reports to the app's API with Retrofit and only logs the
 * outcome. Each method returns at once when AppConstants.DEBUG is set or there is no connection.
 * Otherwise it builds a client for the domain from AppConstants.getApiDomain and enqueues the call
 * to run in the background. The reply body is read as text and parsed as JSON, and the status and
 * message of its "items" object are written to the log under the caller's tag.
 */
package com.velrinia.tv.utils;

import android.content.Context;
import android.util.Log;

import com.velrinia.tv.R;
import com.velrinia.tv.interfaces.WebServices;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ReportingAPIs {
    /**
     * Update Ad Log
     */
    public static void updateAdLog(Context ctx,
                                   final String TAG,
                                   int adId,
                                   String adNetwork,
                                   int adType) {
        // Reports are skipped entirely while AppConstants.DEBUG is true, so nothing is sent.
        if(AppConstants.DEBUG)
            return;
        if(!Utils.isConnectingToInternet(ctx))
            return;
        // A new Retrofit instance is built on every call, with Gson registered as the converter.
        WebServices webServices = new Retrofit
                .Builder()
                .baseUrl(AppConstants.getApiDomain(ctx))
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(WebServices.class);
        // The OS label from string resources and the device id are sent along with the ad id,
        // network and type.
        final Call<ResponseBody> response = webServices
                .updateAdLog(adId,
                             adNetwork,
                        adType,
                        ctx.getString(R.string.os),
                        Utils.getUniqueDeviceId(ctx));
        // enqueue runs the request off the calling thread and delivers the callbacks later; the
        // raw Callback type is why body() needs a cast.
        response.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                ResponseBody responseBody = (ResponseBody) response.body();
                // A null body, which Retrofit gives for non-success responses, ends handling
                // without any log line.
                if (response.body() == null)
                    return;
                try {
                    // Reads the body line by line and rejoins it with the platform separator, so
                    // the text given to JSONObject differs from the body only in line endings.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(responseBody.byteStream()));
                    StringBuilder out = new StringBuilder();
                    String newLine = System.getProperty("line.separator");
                    String line;
                    while ((line = reader.readLine()) != null) {
                        out.append(line);
                        out.append(newLine);
                    }
                    if(AppConstants.DEBUG)
                        Log.i(TAG,"JSON Raw=> "+out.toString());
                    JSONObject jsonObject = new JSONObject(out.toString());
                    // Only the nested "items" object is kept; status defaults to false and message
                    // to "" when absent.
                    jsonObject = jsonObject.optJSONObject("items");
                    if(AppConstants.DEBUG)
                        Log.i(TAG,"JSON Obj=> "+jsonObject.toString());
                    Log.i(TAG, "Ad Report Submission "+jsonObject.optBoolean("status",false)
                            +" "+jsonObject.optString("message",""));
                } catch (Exception e) {
                    // Any read or JSON error is printed and otherwise ignored, so a bad reply
                    // never reaches the caller.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                // Network failures are only logged; no retry is made.
                Log.i(TAG,"Ad Report Submission Error: "+t.getMessage());
            }
        });
    }

    /**
     * Update Stream Log
     */
    public static void updateStream(Context ctx,
                                   final String TAG,
                                   int streamId,
                                   final int seekTime,
                                   int resolutionId,
                                   int playback) {
        if(AppConstants.DEBUG)
            return;
        if(!Utils.isConnectingToInternet(ctx))
            return;
        WebServices webServices = new Retrofit.Builder()
                .baseUrl(AppConstants.getApiDomain(ctx))
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(WebServices.class);
        // seekTime is passed as the first argument, ahead of streamId.
        final Call<ResponseBody> response = webServices
                .updateStream(seekTime,
                        streamId,
                        resolutionId,
                        playback,
                        ctx.getString(R.string.os),
                        Utils.getUniqueDeviceId(ctx));
        response.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                // Handles the reply the same way as updateAdLog, under a playback label.
                ResponseBody responseBody = (ResponseBody) response.body();
                if (response.body() == null)
                    return;
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(responseBody.byteStream()));
                    StringBuilder out = new StringBuilder();
                    String newLine = System.getProperty("line.separator");
                    String line;
                    while ((line = reader.readLine()) != null) {
                        out.append(line);
                        out.append(newLine);
                    }
                    if(AppConstants.DEBUG)
                        Log.i(TAG,"JSON Raw=> "+out.toString());
                    JSONObject jsonObject = new JSONObject(out.toString());
                    jsonObject = jsonObject.optJSONObject("items");
                    if(AppConstants.DEBUG)
                        Log.i(TAG,"JSON Obj=> "+jsonObject.toString());
                    Log.i(TAG, "Playback Report Submission "+jsonObject.optBoolean("status",false)
                            +" "+jsonObject.optString("message",""));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(Call call, Throwable t) {
                Log.i(TAG,"Playback Report Submission Error: "+t.getMessage());
            }
        });
    }
}
