/*
 * Declares the call that fetches a page of streams filtered by status, channel and platform, with
 * the response parsed into a StreamsModel.
 */
package ru.torritra.torritra.streams;

import androidx.annotation.Keep;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

@Keep
public interface GetStreamsRequest {
    @GET("/api/v2/streams")
    Call<StreamsModel> getStreamsData(@Query("status") String status, @Query("channel") String channel, @Query("platform") String platform, @Query("page") String page);
}
