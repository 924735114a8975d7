/*
 * Retrofit service interface for the app's HTTP calls to the film backend. Each method returns a
 * Call whose body stays a raw ResponseBody, so callers parse the response themselves. Every call
 * except the no-argument getFeaturedMovies carries the same os and device values, as path segments
 * or as query parameters depending on the endpoint. Paths are resolved against the base URL of the
 * Retrofit instance, except in getVideoUrl, where the @Url argument supplies the address. A Call
 * sends nothing until execute or enqueue is invoked, and each Call can run only once.
 */
package com.velrinia.tv.interfaces;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface WebServices {

    /**
     * Fixed variant with the limit of 60 and the os segment written into the path, so it takes no
     * arguments.
     */
    @GET("mobile/featuredFilms/limit/60/os/fire/device")
    Call<ResponseBody> getFeaturedMovies();

    /**
     * Same endpoint with a limit chosen by the caller in the path. Page, os and device go in the
     * query string, and Retrofit leaves out any query parameter passed as null.
     */
    @GET("mobile/featuredFilms/limit/{limit}")
    Call<ResponseBody> getFeaturedMovies(@Path("limit") String limit, @Query("page") String page,
                                         @Query("os") String os, @Query("device") String device);

    /** A named list ("recently-added") or a genre's films, one page at a time. */
    @GET("mobile/movies/genre/{list}/page/{page}/os/{os}/device/{device}")
    Call<ResponseBody> getMovies(@Path("list") String list, @Path("page") int page,
                                 @Path("os") String os, @Path("device") String device);

    /** The films that match a search, one page at a time. */
    @GET("mobile/movies/page/{page}")
    Call<ResponseBody> getMovies(@Path("page") int page, @Query("q") String query,
                                 @Query("os") String os, @Query("device") String device);

    /** The user's playlist ("playlist") or a genre's films, one page at a time. */
    @GET("mobile/movies/genre/{list}/page/{page}/os/{os}/device/{device}")
    Call<ResponseBody> getPlayList(@Path("list") String list, @Path("page") int page,
                                   @Path("os") String os, @Path("device") String device);

    @GET("mobile/genres/os/{os}/device/{device}")
    Call<ResponseBody> getGenre(@Path("os") String os, @Path("device") String device);

    @GET("mobile/movies/boxset/{id}/os/{os}/device/{device}")
    Call<ResponseBody> getEpisodes(@Path("id") int filmId, @Path("os") String os, @Path("device") String device);

    @GET("mobile/user/movie/film/{id}/os/{os}/device/{device}")
    Call<ResponseBody> getUserMovieDetails(@Path("id") int filmId, @Path("os") String os, @Path("device") String device);

    /**
     * The url may be absolute, which replaces the base URL, or relative to it. The os and device
     * values are appended to it as query parameters.
     */
    @GET
    Call<ResponseBody> getVideoUrl(@Url String url, @Query("os") String os, @Query("device") String device);

    @GET("mobile/like/film/{id}/os/{os}/device/{device}")
    Call<ResponseBody> likeFilm(@Path("id") int filmId, @Path("os") String os, @Path("device") String device);

    @GET("mobile/rate/film/{id}/rating/{rating}/os/{os}/device/{device}")
    Call<ResponseBody> rateFilm(@Path("id") int filmId, @Path("rating") int rating,
                                @Path("os") String os, @Path("device") String device);

    /**
     * Add and remove take the same set of query parameters. Here position is a String, while
     * updateStream sends its position as an int.
     */
    @GET("mobile/playlist/add/film/{id}")
    Call<ResponseBody> addToPlayList(@Path("id") int filmId, @Query("mobile") String mobile,
                                     @Query("genre") String genre, @Query("position") String position,
                                     @Query("os") String os, @Query("device") String device);

    @GET("mobile/playlist/remove/film/{id}")
    Call<ResponseBody> removeFromPlayList(@Path("id") int filmId, @Query("mobile") String mobile,
                                          @Query("genre") String genre, @Query("position") String position,
                                          @Query("os") String os, @Query("device") String device);

    /**
     * POST with no body, so the path is the only data this call carries.
     */
    @POST("mobile/user/os/{os}/device/{device}")
    Call<ResponseBody> updateUser(@Path("os") String os, @Path("device") String device);

    /**
     * FormUrlEncoded sends username and password as form fields in the POST body rather than in
     * the URL. The email argument fills the username field.
     */
    @FormUrlEncoded
    @POST("mobile/login/os/{os}/device/{device}")
    Call<ResponseBody> signIn(@Field("username") String email, @Field("password") String password,
                              @Path("os") String os, @Path("device") String device);

    @GET("mobile/unlink/os/{os}/device/{device}")
    Call<ResponseBody> unlinkDevice(@Path("os") String os, @Path("device") String device);

    @FormUrlEncoded
    @POST("mobile/membership/update/os/{os}/device/{device}")
    Call<ResponseBody> updateMembership(@Field("plan") String plan, @Path("os") String os, @Path("device") String device);

    /**
     * cardJson is sent as the single form field named json, for example the string that
     * CreditCard.toJSON returns. The membership value travels beside it as a second field.
     */
    @FormUrlEncoded
    @POST("mobile/purchase/os/{os}/device/{device}")
    Call<ResponseBody> makePurchase(@Field("json") String cardJson, @Field("membership") String membership,
                                    @Path("os") String os, @Path("device") String device);

    /**
     * The ad id and type are sent as ints and the network as a string, all in the query string.
     */
    @GET("mobile/updateAdLog")
    Call<ResponseBody> updateAdLog(@Query("ad_id") int adId, @Query("adNetwork") String adNetwork,
                                   @Query("type") int adType, @Query("os") String os, @Query("device") String device);

    /**
     * seekTime fills the position parameter and resolutionId fills resolution, so the Java names
     * differ from the names sent on the wire.
     */
    @GET("mobile/stream/update")
    Call<ResponseBody> updateStream(@Query("position") int seekTime, @Query("streamId") int streamId,
                                    @Query("resolution") int resolutionId, @Query("playback") int playback,
                                    @Query("os") String os, @Query("device") String device);
}
