package ru.torritra.torritra.streams;

import androidx.annotation.Keep;

import l.a0.e_2;
import l.a0.q;
import l.d_2;

@Keep
public interface GetStreamsRequest {
    @e_2("/api/v2/streams")
    d_2<StreamsModel> getStreamsData(@q("status") String status, @q("channel") String channel, @q("platform") String platform, @q("page") String page);

    public final class DefaultArgs {
        // Passes null for every argument whose bit is set in mask.
        public static d_2 getStreamsData$default(GetStreamsRequest request, String status, String channel, String platform, String page, int mask, Object handler) {
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getStreamsData");
            }
            return request.getStreamsData(status, (mask & 2) != 0 ? null : channel, (mask & 4) != 0 ? null : platform,
                    (mask & 8) != 0 ? null : page);
        }
    }
}
