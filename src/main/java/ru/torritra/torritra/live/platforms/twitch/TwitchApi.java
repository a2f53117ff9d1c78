/*
 * Declares the Twitch HTTP calls this app makes: reading ingest servers, stream, user, game and
 * stream-key data, updating channel fields and revoking an OAuth token.
 */
package ru.torritra.torritra.live.platforms.twitch;


import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Retrofit binding for Twitch endpoints. Each method returns a Call that the caller must execute,
 * enqueue or await.
 */
public interface TwitchApi {
   @GET("/ingests")
   Call<TwitchIngestPOJO> getIngests();

   @GET("/helix/streams")
   Call<TwitchStreamPOJO> getStream(@Query("user_id") String userId);

   @GET("/helix/users")
   Call<TwitchChannelDataPOJO> getChannelData();

   @GET("/helix/games")
   Call<TwitchGamePOJO> getGame(@Query("name") String name);

   @PATCH("/helix/channels")
   Call<ResponseBody> updateChannel(@Query("broadcaster_id") String broadcasterId, @Body RequestBody body);

   @POST("/oauth2/revoke")
   Call<ResponseBody> revokeToken(@Query("client_id") String clientId, @Query("token") String token);

   @GET("/helix/streams/key")
   Call<TwitchStreamKeyPOJO> getStreamKey(@Query("broadcaster_id") String broadcasterId);
}
