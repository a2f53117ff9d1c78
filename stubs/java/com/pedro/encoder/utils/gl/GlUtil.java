// Stand-in for the streaming library (rtmp-rtsp-stream-client-java 1.x), not the real code: GL helpers.
package com.pedro.encoder.utils.gl;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class GlUtil {
    public static String getStringFromRaw(Context context, int id) {
        try (InputStream in = context.getResources().openRawResource(id)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    public static int createProgram(String vertexSource, String fragmentSource) {
        int program = GLES20.glCreateProgram();
        int[] shaders = {GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER), GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER)};
        String[] sources = {vertexSource, fragmentSource};
        for (int i = 0; i < 2; i++) {
            GLES20.glShaderSource(shaders[i], sources[i]);
            GLES20.glCompileShader(shaders[i]);
            GLES20.glAttachShader(program, shaders[i]);
        }
        // Neither compile nor link status is checked, so a program that failed still comes back as
        // its id; the library checks the link status and reports the failure.
        GLES20.glLinkProgram(program);
        return program;
    }

    public static void createExternalTextures(int quantity, int[] texturesId, int offset) {
        GLES20.glGenTextures(quantity, texturesId, offset);
        for (int i = offset; i < quantity + offset; i++) {
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texturesId[i]);
        }
    }
}
