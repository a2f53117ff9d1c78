/*
 * Reads the whole body as text; only "true", in any letter case, gives true, and any other text
 * gives false.
 */
package app.converter.primitive;

import okhttp3.ResponseBody;

import retrofit2.Converter;

final class BooleanConverter implements Converter<ResponseBody, Boolean> {
    static final BooleanConverter INSTANCE = new BooleanConverter();

    @Override
    public Boolean convert(ResponseBody value) throws java.io.IOException {
        return Boolean.valueOf(value.string());
    }
}
