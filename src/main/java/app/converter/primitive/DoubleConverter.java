/*
 * Parses the whole body text with Double.valueOf, which trims whitespace and accepts forms such as
 * NaN or 1e3; other text throws.
 */
package app.converter.primitive;

import okhttp3.ResponseBody;

import retrofit2.Converter;

final class DoubleConverter implements Converter<ResponseBody, Double> {
    static final DoubleConverter INSTANCE = new DoubleConverter();

    @Override
    public Double convert(ResponseBody value) throws java.io.IOException {
        return Double.valueOf(value.string());
    }
}
