/*
 * Parses the whole body text as a decimal short; whitespace or a value outside -32768..32767
 * throws NumberFormatException.
 */
package app.converter.primitive;

import okhttp3.ResponseBody;

import retrofit2.Converter;

final class ShortConverter implements Converter<ResponseBody, Short> {
    static final ShortConverter INSTANCE = new ShortConverter();

    @Override
    public Short convert(ResponseBody value) throws java.io.IOException {
        return Short.valueOf(value.string());
    }
}
