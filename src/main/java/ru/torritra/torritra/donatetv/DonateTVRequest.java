/*
 * Declares one Retrofit GET that returns a DonateTVModel, sending the token as the device-id
 * header and the page as a query parameter.
 */
package ru.torritra.torritra.donatetv;

import androidx.annotation.Keep;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Query;

@Keep
public interface DonateTVRequest {
    @GET("/services/youtube/torriTraTV")
    Call<DonateTVModel> getDonateTVData(@Header("device-id") String token,
                                        @Query("page") String page);
}
