/*
 * Declares the HTTP calls of the service for Retrofit, which builds the implementation from the
 * annotations; each method returns a Call that the caller runs synchronously or asynchronously.
 * Most calls send the User-Agent and device-id headers plus user_id and sign query parameters.
 * Paths starting with "/" resolve against the host root and replace any path in the base URL,
 * while "api/mobile/..." paths are appended to the base URL path. @Keep stops code shrinking from
 * removing or renaming the interface and its methods, because Retrofit reads them through
 * reflection.
 */
package ru.torritra.torritra.auth;

import androidx.annotation.Keep;

import okhttp3.ResponseBody;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.Call;

/**
 * Torritra API interface
 */
@Keep
public interface TorriTraApi {

    /**
     * Get the widgets token of the user
     * @param userAgent value of the User-Agent header
     * @param deviceId   device id
     * @param userId user_id
     * @param sign request sign
     * @return widgets token
     */
    @GET("api/mobile/user")
    Call<WidgetsToken> getWidgetsToken(@Header("User-Agent") String userAgent,
                                @Header("device-id") String deviceId,
                                @Query("user_id") String userId,
                                @Query("sign") String sign);

    /**
     * Get the list of statistics widgets
     * @param userAgent value of the User-Agent header
     * @param deviceId   device id
     * @param userId user_id
     * @param sign request sign
     * @return List of statistic widgets
     */
    @GET("api/mobile/statistic_widgets")
    Call<List<StatisticsWidgetsPOJO>> getStatisticsWidgetsList(@Header("User-Agent") String userAgent,
                                                            @Header("device-id") String deviceId,
                                                            @Query("user_id") String userId,
                                                            @Query("sign") String sign);

    /**
     * Get the list of fundraising widgets
     * @param userAgent value of the User-Agent header
     * @param deviceId   device id
     * @param userId user_id
     * @param sign request sign
     * @return List of fundraising widgets
     */
    @GET("api/mobile/fundraising_widgets")
    Call<List<FundraisingWidgetsPOJO>> getFundraisingWidgets(@Header("User-Agent") String userAgent,
                                                              @Header("device-id") String deviceId,
                                                              @Query("user_id") String userId,
                                                              @Query("sign") String sign);
    /**
     * Log in the user.
     *
     * @param userAgent value of the User-Agent header
     * @param deviceId   device id
     * @param userId    User id
     * @param sign      request sign
     * @return auth data
     */
    @POST("/mobile/auth")
    Call<AuthModel> getLogInData(@Header("User-Agent") String userAgent,
                                @Header("device-id") String deviceId,
                          @Query("user_id") String userId,
                          @Query("sign") String sign);

    /**
     * Sends only a type and user_id, with no headers or sign; the response is returned as a raw
     * ResponseBody and is not converted to a model.
     */
    @POST("/report")
    Call<ResponseBody> sendCrashReport(@Query("type") String type,
                          @Query("user_id") String userId);

    /**
     * Sends the same headers and signed query as login and returns the raw ResponseBody, so the
     * caller reads the server's answer itself.
     */
    @POST("/mobile/logout")
    Call<ResponseBody> sendLogOutData(@Header("User-Agent") String userAgent,
                                   @Header("device-id") String deviceId,
                                   @Query("user_id") String userId,
                                   @Query("sign") String sign);
}
