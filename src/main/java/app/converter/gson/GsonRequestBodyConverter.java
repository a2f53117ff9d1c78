package app.converter.gson;

import d.d.d.f_2;
import d.d.d.v;

import j.b0;
import j.h0;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

import l.h_2;

final class GsonRequestBodyConverter<T> implements h_2<T, h0> {
    /**
     * Every request body is labelled JSON in UTF-8, matching the charset of the writer below.
     */
    private static final b0 MEDIA_TYPE = b0.a("application/json; charset=UTF-8");
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final f_2 gson;
    private final v<T> adapter;

    GsonRequestBodyConverter(f_2 gson, v<T> adapter) {
        this.gson = gson;
        this.adapter = adapter;
    }

    @Override
    public h0 a(T value) throws IOException {
        k.c_2 buffer = new k.c_2();
        Writer writer = new OutputStreamWriter(buffer.e(), UTF_8);
        d.d.d.a0.c_2 jsonWriter = gson.a(writer);
        adapter.a(jsonWriter, value);
        // Closing flushes the UTF-8 writer into the buffer; reading the buffer before this would
        // miss buffered characters.
        jsonWriter.close();
        return h0.a(MEDIA_TYPE, buffer.g());
    }
}
