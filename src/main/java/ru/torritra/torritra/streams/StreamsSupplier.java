package ru.torritra.torritra.streams;

import androidx.lifecycle.p;

import h.a0.d.j_2;

final class StreamsSupplier extends j_2<p<StreamsModel>> implements h.a0.c.a<p<StreamsModel>> {
    public static final StreamsSupplier INSTANCE = new StreamsSupplier();

    StreamsSupplier() {
        super(0);
    }

    @Override
    public final p<StreamsModel> invoke() {
        return new p<>();
    }
}
