package ru.torritra.torritra.live.settings;

import androidx.lifecycle.p;

import h.a0.d.j_2;

/**
 * Supplies the path live data for ImageSettingsViewModel; every invoke creates a new, empty
 * instance.
 */
final class PathLiveDataInitializer extends j_2<p<String>> implements h.a0.c.a<p<String>> {
    public static final PathLiveDataInitializer INSTANCE = new PathLiveDataInitializer();

    PathLiveDataInitializer() {
        super(0);
    }

    @Override
    public final p<String> invoke() {
        return new p<>();
    }
}
