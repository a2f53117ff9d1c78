package app.converter.primitive;

import j.j0;

import java.io.IOException;

import l.h_2;

final class CharacterConverter implements h_2<j0, Character> {
    static final CharacterConverter INSTANCE = new CharacterConverter();

    @Override
    public Character a(j0 value) throws IOException {
        String body = value.e();
        // Length counts UTF-16 units, so an empty body, "ab", or one supplementary character all
        // fail.
        if (body.length() != 1) {
            throw new IOException("Expected body of length 1 for Character conversion but was " +
                    body.length());
        }
        return body.charAt(0);
    }
}
