package ru.torritra.torritra.utils;

import androidx.annotation.Keep;

/**
 * Kept unrenamed because native code binds these methods by name.
 */
@Keep
public final class NativeHelper {

    public static final NativeHelper INSTANCE = new NativeHelper();

    private NativeHelper() {}

    public final native String a();
    public final native String b();
    public final native String c();
    public final native String d();

}
