package com.rendario.naki.web;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * The server's calls. Each posts a JSON body with the language and an id, and answers JSON.
 */
public interface Api {

    /**
     * ResponseBody rather than a model type, because the client registers no converter, so the
     * caller parses the JSON itself.
     */
    @POST("getAllTowns")
    Call<ResponseBody> getAllTowns(@Body RequestBody body);

    @POST("getAllRoutesByTownId")
    Call<ResponseBody> getAllRoutesByTownId(@Body RequestBody body);

    @POST("getRouteDetail")
    Call<ResponseBody> getRouteDetail(@Body RequestBody body);

    @POST("getRoutePoiDetail")
    Call<ResponseBody> getRoutePoiDetail(@Body RequestBody body);
}
