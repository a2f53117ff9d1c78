/*
 * Turns a body of exactly one char into a Character; any other length, empty included, throws
 * IOException.
 */
package app.converter.primitive;

import okhttp3.ResponseBody;

import java.io.IOException;

import retrofit2.Converter;

final class CharacterConverter implements Converter<ResponseBody, Character> {
    static final CharacterConverter INSTANCE = new CharacterConverter();

    @Override
    public Character convert(ResponseBody value) throws IOException {
        String body = value.string();
        // The length counts UTF-16 units, so a single emoji has length 2 and is rejected.
        if (body.length() != 1) {
            throw new IOException("Expected body of length 1 for Character conversion but was " +
                    body.length());
        }
        return body.charAt(0);
    }
}
