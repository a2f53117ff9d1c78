/*
 * Declares the call that fetches one stream, with its id placed in the URL path and the response
 * parsed into Data.
 */
package ru.torritra.torritra.streams;

import androidx.annotation.Keep;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

@Keep
public interface StreamDataRequest {
    @GET("/api/v2/streams/{id}")
    Call<Data> getStreamById(@Path("id") String id);
}
