package ru.torritra.torritra.settings;

import j.j0;

import l.d_2;
import l.f_2;
import l.t;

public final class SettingsSaveCallback implements f_2<j0> {
    SettingsSaveCallback() {
    }

    // The result of saving the settings is not used.
    @Override
    public void a(d_2<j0> call, Throwable t) {
    }

    @Override
    public void a(d_2<j0> call, t<j0> response) {
    }
}
