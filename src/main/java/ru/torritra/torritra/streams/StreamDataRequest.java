package ru.torritra.torritra.streams;

import androidx.annotation.Keep;

import l.a0.e_2;
import l.a0.p;
import l.d_2;

@Keep
public interface StreamDataRequest {
    @e_2("/api/v2/streams/{id}")
    d_2<Data> getStreamById(@p("id") String id);
}
