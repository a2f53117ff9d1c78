/*
 * Picks converters by exact Type identity. For responses, String and each of the eight primitive
 * kinds, boxed or not, map to a shared singleton parser. For requests, all seventeen accepted
 * types share one converter. Returning null for any other type lets Retrofit ask the next
 * registered factory, so this factory takes effect only if it is registered before a factory that
 * accepts every type, such as the Gson factory.
 */
package app.converter.primitive;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * A {@linkplain Converter.Factory converter factory} for
 * strings and both primitives and their boxed types.
 */
public final class PrimitiveConverterFactory extends Converter.Factory {
    /**
     * Create an instance for converting primitives in HTTP bodies.
     */
    public static PrimitiveConverterFactory create() {
        return new PrimitiveConverterFactory();
    }

    private PrimitiveConverterFactory() {
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations,
                                                             Retrofit retrofit) {
        // The check uses ==, so a generic type such as List<String>, or any other Class, never
        // matches. String has no primitive form, so it needs only one check.
        if (type == String.class) {
            return StringConverter.INSTANCE;
        }
        // Primitive and boxed Class objects differ (int.class != Integer.class), so each kind is
        // checked in both forms.
        if (type == Boolean.class || type == boolean.class) {
            return BooleanConverter.INSTANCE;
        }
        if (type == Byte.class || type == byte.class) {
            return ByteConverter.INSTANCE;
        }
        if (type == Character.class || type == char.class) {
            return CharacterConverter.INSTANCE;
        }
        if (type == Double.class || type == double.class) {
            return DoubleConverter.INSTANCE;
        }
        if (type == Float.class || type == float.class) {
            return FloatConverter.INSTANCE;
        }
        if (type == Integer.class || type == int.class) {
            return IntegerConverter.INSTANCE;
        }
        if (type == Long.class || type == long.class) {
            return LongConverter.INSTANCE;
        }
        if (type == Short.class || type == short.class) {
            return ShortConverter.INSTANCE;
        }
        return null;
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type,
                                                              Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
        if (type == String.class
                || type == boolean.class
                || type == Boolean.class
                || type == byte.class
                || type == Byte.class
                || type == char.class
                || type == Character.class
                || type == double.class
                || type == Double.class
                || type == float.class
                || type == Float.class
                || type == int.class
                || type == Integer.class
                || type == long.class
                || type == Long.class
                || type == short.class
                || type == Short.class) {
            // Every accepted type, boxed or primitive, gets this same instance, so one converter
            // receives values of all seventeen types.
            return PrimitiveRequestBodyConverter.INSTANCE;
        }
        return null;
    }

}
