package app.converter.gson;

import d.d.d.f_2;
import d.d.d.m;
import d.d.d.v;

import j.j0;

import l.h_2;

final class GsonResponseBodyConverter<T> implements h_2<j0, T> {
    private final f_2 gson;
    private final v<T> adapter;

    GsonResponseBodyConverter(f_2 gson, v<T> adapter) {
        this.gson = gson;
        this.adapter = adapter;
    }

    @Override
    public T a(j0 value) {
        d.d.d.a0.a jsonReader = gson.a(value.a());
        try {
            T result = adapter.a(jsonReader);
            // Trailing content after one complete value, e.g. "{}{}", fails instead of being
            // ignored.
            if (jsonReader.D() != d.d.d.a0.b_2.END_DOCUMENT) {
                throw new m("JSON document was not fully consumed.");
            }
            return result;
        } finally {
            // Runs on success and on any exception from parsing.
            value.close();
        }
    }
}
