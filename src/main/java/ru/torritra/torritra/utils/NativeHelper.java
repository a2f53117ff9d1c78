/*
 * Declares four static native string methods implemented in native code; @Keep stops code
 * shrinking from removing or renaming them.
 */
package ru.torritra.torritra.utils;

import androidx.annotation.Keep;

@Keep
public final class NativeHelper {

    public static final NativeHelper INSTANCE = new NativeHelper();

    private NativeHelper() {}

    public static native String a();
    public static native String b();
    public static native String c();
    public static native String d();

}
