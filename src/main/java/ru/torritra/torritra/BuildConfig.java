package ru.torritra.torritra;

public final class BuildConfig {
    public static final String APPLICATION_ID = "ru.torritra.torritra";
    public static final int VERSION_CODE = 279;
    public static final String VERSION_NAME = "2.79";

    private BuildConfig() {}
}
