/*
 * Declares two Retrofit calls shaped like OAuth 2.0 token refresh and revocation, sending every
 * value as a query parameter under a form-encoded content type; @Keep stops code shrinking from
 * removing the interface Retrofit reads reflectively.
 */
package ru.torritra.torritra.live.settings.data;

import androidx.annotation.Keep;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

@Keep
public interface GoogleApi {
  
  @Headers({"Content-type:application/x-www-form-urlencoded"})
  @POST("/token")
  Call<ResponseBody> refreshToken(@Query("client_id") String clientId, @Query("client_secret") String clientSecret, @Query("refresh_token") String refreshToken, @Query("grant_type") String grantType);
  
  @Headers({"Content-type:application/x-www-form-urlencoded"})
  @POST("/revoke")
  Call<ResponseBody> revokeToken(@Query("token") String token);
}
