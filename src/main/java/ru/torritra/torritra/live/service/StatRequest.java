/*
 * Retrofit binding that posts one statistics event as a JSON object of string pairs, with the
 * event name in the URL path.
 */
package ru.torritra.torritra.live.service;

import androidx.annotation.Keep;

import java.util.HashMap;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;

@Keep
public interface StatRequest {
   @POST("/api/v2/statistics/mobile/{name}")
   @Headers({"Content-Type: application/json"})
   Call<ResponseBody> sendStreamStatRequest(@Path("name") String name, @Body HashMap<String, String> body);
}
