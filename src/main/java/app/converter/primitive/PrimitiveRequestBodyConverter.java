/*
 * Turns any request value into a plain-text UTF-8 body holding its String.valueOf text, so a null
 * value is sent as the text null; INSTANCE is the one shared converter.
 */
package app.converter.primitive;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Converter;

final class PrimitiveRequestBodyConverter implements Converter<Object, RequestBody> {
    static final PrimitiveRequestBodyConverter INSTANCE = new PrimitiveRequestBodyConverter();
    private static final MediaType MEDIA_TYPE = MediaType.get("text/plain; charset=UTF-8");

    @Override
    public RequestBody convert(Object value) {
        return RequestBody.create(MEDIA_TYPE, String.valueOf(value));
    }
}
