// Stand-in for the streaming library (rtmp-rtsp-stream-client-java 1.x), not the real code: lists
// the hardware encoders the platform's MediaCodecList reports for a MIME type.
package com.pedro.encoder.utils;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import java.util.ArrayList;
import java.util.List;

public class CodecUtil {
    public enum Force {
        FIRST_COMPATIBLE_FOUND, HARDWARE
    }

    public static List<MediaCodecInfo> getAllHardwareEncoders(String mime) {
        List<MediaCodecInfo> found = new ArrayList<>();
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
            if (!info.isEncoder() || !info.isHardwareAccelerated()) continue;
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mime)) found.add(info);
            }
        }
        return found;
    }
}
