package app.converter.gson;

import d.d.d.f_2;
import d.d.d.v;

import j.h0;
import j.j0;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import l.h_2;
import l.u;

/**
 * A {@linkplain h_2.a converter factory} which uses GSON to
 * convert JSON bodies to Java objects.
 */
public final class GsonConverterFactory extends h_2.a {

    /**
     * Create an instance using a default {@link f_2} instance for conversion.
     * Encoding to JSON will use UTF-8.
     */
    public static GsonConverterFactory create() {
        // Each call builds a new default instance, so factories made this way share no
        // configuration.
        return create(new f_2());
    }


    /**
     * Create an instance using {@code gson} for conversion.
     * Encoding to JSON will use UTF-8.
     */
    public static GsonConverterFactory create(f_2 gson) {
        // Fails here, when the factory is made, rather than on the first conversion.
        if (gson == null) {
            throw new NullPointerException("gson == null");
        }
        return new GsonConverterFactory(gson);
    }

    private final f_2 gson;

    private GsonConverterFactory(f_2 gson) {
        this.gson = gson;
    }

    @Override
    public h_2<j0, ?> a(
            Type type,
            Annotation[] annotations,
            u retrofit) {
        // The adapter is resolved once per type and reused for every body converted with it.
        v<?> adapter = gson.a(d.d.d.z.a.a(type));
        return new GsonResponseBodyConverter<>(gson, adapter);
    }

    @Override
    public h_2<?, h0> a(
            Type type, Annotation[] parameterAnnotations, Annotation[] methodAnnotations, u retrofit) {
        v<?> adapter = gson.a(d.d.d.z.a.a(type));
        return new GsonRequestBodyConverter<>(gson, adapter);
    }

}
