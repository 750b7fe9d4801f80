/*
 * Converts XflagAccountClaim to and from a JSON object with short JWT keys by hand rather than by
 * reflection. write emits only non-null fields, in a fixed order, and hands both dates to the Date
 * adapter taken from Gson. read starts from an empty claim, fills the field for each recognised
 * key and skips every other value, so unknown keys are tolerated. Dates pass through that same
 * adapter in both directions, so their JSON form depends on how the Gson instance is configured.
 */
package com.garnevo.account.shared.jwt;

import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;

import java.io.IOException;
import java.util.Date;

public class XflagAccountClaim_StaticGsonTypeAdapter extends TypeAdapter<XflagAccountClaim> {
    private final TypeAdapter<Date> dateAdapter;
    public XflagAccountClaim_StaticGsonTypeAdapter(Gson gson, TypeToken<XflagAccountClaim> typeToken) {
        this.dateAdapter = gson.getAdapter(TypeToken.get(Date.class));
    }
    @Override
    public void write(JsonWriter out, XflagAccountClaim value) throws IOException {
        out.beginObject();
        // Null fields are left out entirely rather than written as JSON null, so a claim built
        // without a code verifier has no code_verifier key.
        if (value.issuer != null) {
            out.name("iss");
            out.value(value.issuer);
        }
        if (value.subject != null) {
            out.name("sub");
            out.value(value.subject);
        }
        if (value.audience != null) {
            out.name("aud");
            out.value(value.audience);
        }
        if (value.issuedAt != null) {
            out.name("iat");
            this.dateAdapter.write(out, value.issuedAt);
        }
        if (value.expiresAt != null) {
            out.name("exp");
            this.dateAdapter.write(out, value.expiresAt);
        }
        if (value.codeVerifier != null) {
            out.name("code_verifier");
            out.value(value.codeVerifier);
        }
        if (value.jwtId != null) {
            out.name("jti");
            out.value(value.jwtId);
        }
        out.endObject();
    }

    @Override
    public XflagAccountClaim read(com.google.gson.stream.JsonReader in) throws IOException {
        // Missing keys leave their fields null; read never fills defaults such as the Builder's
        // audience.
        XflagAccountClaim result = new XflagAccountClaim();
        in.beginObject();
        while (in.hasNext()) {
            switch (in.nextName()) {
                case "iss":
                    // On JsonToken.NULL the field is not assigned and stays null. A repeated key
                    // overwrites the earlier value.
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                        break;
                    }
                    // nextString also accepts a number and returns its text; an object or array
                    // here throws.
                    result.issuer = in.nextString();
                    break;
                case "sub":
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                        break;
                    }
                    result.subject = in.nextString();
                    break;
                case "aud":
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                        break;
                    }
                    result.audience = in.nextString();
                    break;
                case "iat":
                    // Dates get no null check here; a JSON null is handled however the date
                    // adapter handles it.
                    result.issuedAt = this.dateAdapter.read(in);
                    break;
                case "exp":
                    result.expiresAt = this.dateAdapter.read(in);
                    break;
                case "code_verifier":
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                        break;
                    }
                    result.codeVerifier = in.nextString();
                    break;
                case "jti":
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                        break;
                    }
                    result.jwtId = in.nextString();
                    break;
                default:
                    // Skips the whole value, nested object or array included, so the reader stays
                    // positioned at the next name.
                    in.skipValue();
                    break;
            }
        }
        // Input that is not an object throws earlier, at beginObject.
        in.endObject();
        return result;
    }
}
