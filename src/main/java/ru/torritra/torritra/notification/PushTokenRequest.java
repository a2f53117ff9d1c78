/*
 * Declares a Retrofit call that posts a push token, with the device id sent as a header and system
 * and token sent as query parameters.
 */
package ru.torritra.torritra.notification;

import okhttp3.ResponseBody;

import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.Call;

public interface PushTokenRequest {
    @POST("/mobile/push/saveToken")
    Call<ResponseBody> saveToken(
            @Header("device-id") String deviceId, @Query("system") String system, @Query("token") String token);
}
