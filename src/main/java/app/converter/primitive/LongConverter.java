/*
 * Parses the whole body text as a decimal long; whitespace or a value beyond the long range throws
 * NumberFormatException.
 */
package app.converter.primitive;

import okhttp3.ResponseBody;

import retrofit2.Converter;

final class LongConverter implements Converter<ResponseBody, Long> {
    static final LongConverter INSTANCE = new LongConverter();

    @Override
    public Long convert(ResponseBody value) throws java.io.IOException {
        return Long.valueOf(value.string());
    }
}
