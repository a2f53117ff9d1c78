/*
 * A Retrofit interface for the viewer-count report that Retrofit implements at run time; @Keep
 * stops code shrinking from removing the annotated method that Retrofit reads by reflection.
 */
package ru.torritra.torritra.live.viewers;

import androidx.annotation.Keep;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

@Keep
public interface ViewersStatRequest {

    /**
     * The stream id goes in the path, the viewer count and sign go as query parameters, and the
     * device id is sent as a header.
     */
    @POST("/api/v2/streams/{id}")
    Call<ResponseBody> sendViewersStatRequest(@Header("device-id") String deviceId, @Path("id") String id, @Query("viewers") String viewers, @Query("sign") String sign);
}
