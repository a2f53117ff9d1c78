package ru.torritra.torritra.streams;

import androidx.lifecycle.p;

import h.a0.d.j_2;

final class ViewersSupplier extends j_2<p<String>> implements h.a0.c.a<p<String>> {
    public static final ViewersSupplier INSTANCE = new ViewersSupplier();

    ViewersSupplier() {
        super(0);
    }

    @Override
    public final p<String> invoke() {
        return new p<>();
    }
}
