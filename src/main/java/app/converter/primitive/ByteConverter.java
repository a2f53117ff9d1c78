/*
 * Parses the whole body text as a decimal byte; whitespace or a value outside -128..127 throws
 * NumberFormatException.
 */
package app.converter.primitive;

import okhttp3.ResponseBody;

import retrofit2.Converter;

final class ByteConverter implements Converter<ResponseBody, Byte> {
    static final ByteConverter INSTANCE = new ByteConverter();

    @Override
    public Byte convert(ResponseBody value) throws java.io.IOException {
        return Byte.valueOf(value.string());
    }
}
