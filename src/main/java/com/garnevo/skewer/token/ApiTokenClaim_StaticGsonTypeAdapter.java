/*
 * Maps each ApiTokenClaim field to its JSON claim key in both directions. write emits one object
 * and omits any null field, so an unset claim is absent rather than written as null. read starts
 * from an empty claim, fills fields by key, and leaves a field null when its key is missing or
 * holds JSON null. Dates go through the Date adapter of the supplied Gson, so their wire format
 * follows that Gson's configuration.
 */
package com.garnevo.skewer.token;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Date;

public class ApiTokenClaim_StaticGsonTypeAdapter extends TypeAdapter<ApiTokenClaim> {

    private final TypeAdapter<Date> dateAdapter;

    public ApiTokenClaim_StaticGsonTypeAdapter(Gson gson, TypeToken<ApiTokenClaim> type) {
        // Resolves the Date adapter once at construction, so write and read reuse it for both the
        // iat and exp fields.
        this.dateAdapter = gson.getAdapter(TypeToken.get(Date.class));
    }

    @Override
    public void write(JsonWriter out, ApiTokenClaim instance) throws IOException {
        // Fields are written in a fixed order: iss, sub, aud, iat, exp, request_hash, token_id,
        // origin_client_id.
        out.beginObject();
        if (instance.issuer != null) {
            out.name(ApiTokenClaim.ISS);
            out.value(instance.issuer);
        }
        if (instance.subject != null) {
            out.name(ApiTokenClaim.SUB);
            out.value(instance.subject);
        }
        if (instance.audience != null) {
            out.name(ApiTokenClaim.AUD);
            out.value(instance.audience);
        }
        if (instance.issuedAt != null) {
            out.name(ApiTokenClaim.IAT);
            this.dateAdapter.write(out, instance.issuedAt);
        }
        if (instance.expiresAt != null) {
            out.name(ApiTokenClaim.EXP);
            this.dateAdapter.write(out, instance.expiresAt);
        }
        if (instance.requestHash != null) {
            out.name(ApiTokenClaim.REQUEST_HASH);
            out.value(instance.requestHash);
        }
        if (instance.tokenId != null) {
            out.name(ApiTokenClaim.TOKEN_ID);
            out.value(instance.tokenId);
        }
        if (instance.originClientId != null) {
            out.name(ApiTokenClaim.ORIGIN_CLIENT_ID);
            out.value(instance.originClientId);
        }
        out.endObject();
    }

    @Override
    public ApiTokenClaim read(JsonReader in) throws IOException {
        // The instance comes from the package-private constructor, so fields absent from the input
        // stay null, audience included.
        ApiTokenClaim instance = new ApiTokenClaim();
        in.beginObject();
        // Keys may arrive in any order; if a key repeats, the later value overwrites the earlier
        // one.
        while (in.hasNext()) {
                switch(in.nextName()) {
                    case ApiTokenClaim.ISS: {
                        // An explicit JSON null must still be consumed with nextNull. Otherwise
                        // the reader stays on that value and the next nextName call fails.
                        if (in.peek() != JsonToken.NULL) {
                            instance.issuer = in.nextString();
                        } else {
                            in.nextNull();
                        }
                        break;
                    }
                    case ApiTokenClaim.SUB: {
                        if (in.peek() != JsonToken.NULL) {
                            instance.subject = in.nextString();
                        } else {
                            in.nextNull();
                        }
                        break;
                    }
                    case ApiTokenClaim.AUD: {
                        if (in.peek() != JsonToken.NULL) {
                            instance.audience = in.nextString();
                        } else {
                            in.nextNull();
                        }
                        break;
                    }
                    case ApiTokenClaim.IAT: {
                        // There is no null check here: a JSON null is handed to the Date adapter,
                        // which decides what to return for it.
                        instance.issuedAt = this.dateAdapter.read(in);
                        break;
                    }
                    case ApiTokenClaim.EXP: {
                        instance.expiresAt = this.dateAdapter.read(in);
                        break;
                    }
                    case ApiTokenClaim.REQUEST_HASH: {
                        if (in.peek() != JsonToken.NULL) {
                            instance.requestHash = in.nextString();
                        } else {
                            in.nextNull();
                        }
                        break;
                    }
                    case ApiTokenClaim.TOKEN_ID: {
                        if (in.peek() != JsonToken.NULL) {
                            instance.tokenId = in.nextString();
                        } else {
                            in.nextNull();
                        }
                        break;
                    }
                    case ApiTokenClaim.ORIGIN_CLIENT_ID: {
                        if (in.peek() != JsonToken.NULL) {
                            instance.originClientId = in.nextString();
                        } else {
                            in.nextNull();
                        }
                        break;
                    }
                    // Unrecognised keys are skipped together with their whole value, nested
                    // objects included, so extra claims don't stop parsing.
                    default: {
                        in.skipValue();
                    }
                }
        }
        in.endObject();
        return instance;
    }
}
