/*
 * Parses the whole body text as a decimal int; whitespace or a value beyond the int range throws
 * NumberFormatException.
 */
package app.converter.primitive;

import okhttp3.ResponseBody;

import retrofit2.Converter;

final class IntegerConverter implements Converter<ResponseBody, Integer> {
    static final IntegerConverter INSTANCE = new IntegerConverter();

    @Override
    public Integer convert(ResponseBody value) throws java.io.IOException {
        return Integer.valueOf(value.string());
    }
}
