package ru.torritra.torritra.live.platforms.twitch;

import kotlin.coroutines.Continuation;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Retrofit binding for Twitch endpoints. The two Continuation-taking methods are suspend-style and
 * return their Response through it. The others return a Call that the caller must execute or
 * enqueue.
 */
public interface TwitchApi {
   @GET("/ingests")
   Object getIngests(Continuation<? super Response<TwitchIngestPOJO>> continuation);

   @GET("/helix/streams")
   Object getStream(@Query("user_id") String userId, Continuation<? super Response<TwitchStreamPOJO>> continuation);

   @GET("/helix/users")
   Call<TwitchChannelDataPOJO> getChannelData();

   @GET("/helix/games")
   Call<TwitchGamePOJO> getGame(@Query("name") String name);

   /**
    * The body is sent as given, so the caller supplies the complete JSON payload.
    */
   @PATCH("/helix/channels")
   Call<ResponseBody> updateChannel(@Query("broadcaster_id") String broadcasterId, @Body RequestBody body);

   @POST("/oauth2/revoke")
   Call<ResponseBody> revokeToken(@Query("client_id") String clientId, @Query("token") String token);

   @GET("/helix/streams/key")
   Call<TwitchStreamKeyPOJO> getStreamKey(@Query("broadcaster_id") String broadcasterId);
}
