/*
 * Parses the whole body text with Float.valueOf, which trims whitespace and accepts forms such as
 * NaN or 1e3; other text throws.
 */
package app.converter.primitive;

import okhttp3.ResponseBody;

import retrofit2.Converter;

final class FloatConverter implements Converter<ResponseBody, Float> {
    static final FloatConverter INSTANCE = new FloatConverter();

    @Override
    public Float convert(ResponseBody value) throws java.io.IOException {
        return Float.valueOf(value.string());
    }
}
