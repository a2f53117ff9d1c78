/*
 * Declares the GET call that saves one notification setting. The device id travels as a header,
 * and user, service, type, value and sign travel as query parameters.
 */
package ru.torritra.torritra.settings;

import androidx.annotation.Keep;

import okhttp3.ResponseBody;

import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Query;
import retrofit2.Call;

@Keep
public interface SettingsRequest {
    @GET("/mobile/push/settings/save")
    Call<ResponseBody> sendNotificationSettings(@Header("device-id") String deviceId,
                                     @Query("user_id") String userId, @Query("service_id") String serviceId,
                                     @Query("type") String type, @Query("value") String value,
                                     @Query("sign") String sign);
}
