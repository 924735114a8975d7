package com.velrinia.tv.interfaces;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;

public interface WebServices {

    /**
     * Retrofit endpoint; the limit of 60 and the fire device segment are fixed in the path, so
     * changing them means a new annotation.
     */
    @GET("mobile/featuredFilms/limit/60/os/fire/device")
    Call<ResponseBody> getFeaturedMovies();

}
