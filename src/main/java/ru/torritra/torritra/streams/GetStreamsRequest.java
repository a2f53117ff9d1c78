package ru.torritra.torritra.streams;

import androidx.annotation.Keep;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

@Keep
public interface GetStreamsRequest {
    @GET("/api/v2/streams")
    Call<StreamsModel> getStreamsData(@Query("status") String status, @Query("channel") String channel, @Query("platform") String platform, @Query("page") String page);

    public final class DefaultArgs {
        // Passes null for every argument whose bit is set in mask.
        public static Call getStreamsData$default(GetStreamsRequest request, String status, String channel, String platform, String page, int mask, Object handler) {
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getStreamsData");
            }
            return request.getStreamsData(status, (mask & 2) != 0 ? null : channel, (mask & 4) != 0 ? null : platform,
                    (mask & 8) != 0 ? null : page);
        }
    }
}
