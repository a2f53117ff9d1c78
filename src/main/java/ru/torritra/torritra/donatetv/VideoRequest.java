/*
 * Declares one Retrofit GET that puts the video id into the request path and the token into the
 * device-id header, returning a MediaPlayerModel.
 */
package ru.torritra.torritra.donatetv;

import androidx.annotation.Keep;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;

@Keep
public interface VideoRequest {
    @GET("/services/youtube/{id}/get")
    Call<MediaPlayerModel> getDonateTVVideo(@Header("device-id") String token,
                                            @Path("id") String videoId);
}
