// Stand-in for the streaming library (rtmp-rtsp-stream-client-java 1.x), not the real code.
package com.pedro.rtplibrary.view;

import android.content.Context;
import android.view.TextureView;

/**
 * Only the plain constructor is kept; the library's view also takes an aspect ratio and sizes
 * itself to it when measured.
 */
public class AutoFitTextureView extends TextureView {
    public AutoFitTextureView(Context context) {
        super(context);
    }
}
