/*
 * Stand-in for the app's native library (liblibnative.so, loaded by MainApp through
 * System.loadLibrary("libnative")). NativeHelper's a() to d() return the values of the
 * environment variables NATIVE_A to NATIVE_D (an empty string when unset); the real
 * library's strings are not reproduced.
 */
#include <jni.h>
#include <stdlib.h>

static jstring setting(JNIEnv *env, const char *name) {
    const char *value = getenv(name);
    return (*env)->NewStringUTF(env, value ? value : "");
}

JNIEXPORT jstring JNICALL Java_ru_torritra_torritra_utils_NativeHelper_a(JNIEnv *env, jclass cls) { return setting(env, "NATIVE_A"); }
JNIEXPORT jstring JNICALL Java_ru_torritra_torritra_utils_NativeHelper_b(JNIEnv *env, jclass cls) { return setting(env, "NATIVE_B"); }
JNIEXPORT jstring JNICALL Java_ru_torritra_torritra_utils_NativeHelper_c(JNIEnv *env, jclass cls) { return setting(env, "NATIVE_C"); }
JNIEXPORT jstring JNICALL Java_ru_torritra_torritra_utils_NativeHelper_d(JNIEnv *env, jclass cls) { return setting(env, "NATIVE_D"); }
