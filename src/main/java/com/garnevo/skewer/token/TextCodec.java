/*
 * Converts between bytes or UTF-8 text and URL-safe Base64 without padding or line breaks. For
 * example, the two bytes of "hi" encode to "aGk" rather than "aGk=".
 */
package com.garnevo.skewer.token;

import android.util.Base64;

import java.nio.charset.Charset;

public class TextCodec {

    private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    public TextCodec() {
    }

    public String encode(String s) {
        return encode(s.getBytes(UTF8_CHARSET));
    }

    public String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE);
    }

    public byte[] decode(String s) {
        return Base64.decode(s.getBytes(UTF8_CHARSET), Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE);
    }

    public String decodeToString(String s) {
        return new String(decode(s));
    }
}
