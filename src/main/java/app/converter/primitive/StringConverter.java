/*
 * Returns the whole response body as text, decoded with the charset from its content type, without
 * further changes.
 */
package app.converter.primitive;

import okhttp3.ResponseBody;

import retrofit2.Converter;

final class StringConverter implements Converter<ResponseBody, String> {
    static final StringConverter INSTANCE = new StringConverter();

    @Override
    public String convert(ResponseBody value) throws java.io.IOException {
        return value.string();
    }
}
