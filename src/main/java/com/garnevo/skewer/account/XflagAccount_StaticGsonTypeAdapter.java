/*
 * Converts XflagAccount to and from JSON with a fixed key set, reading and writing the fields
 * directly. The JWT claims use their short names iss, sub, aud, iat, exp and jti, and the other
 * fields use snake_case keys such as token_id. Dates and string arrays go through adapters taken
 * from the Gson instance passed in, so their format follows that instance's configuration. Only
 * non-null fields are written and absent keys are read as null, so a null field round-trips as
 * null.
 */
package com.garnevo.skewer.account;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Date;

public class XflagAccount_StaticGsonTypeAdapter extends TypeAdapter<XflagAccount> {
    private final TypeAdapter<String[]> stringArrayAdapter;
    private final TypeAdapter<Date> dateAdapter;

    /**
     * Both delegate adapters are looked up once here and reused for every read and write.
     */
    public XflagAccount_StaticGsonTypeAdapter(Gson gson, TypeToken<XflagAccount> type) {
        this.dateAdapter = gson.getAdapter(TypeToken.get(Date.class));
        this.stringArrayAdapter = gson.getAdapter(TypeToken.get(String[].class));
    }

    @Override
    public void write(JsonWriter out, XflagAccount value) throws IOException {
        // Fields are written in a fixed order, and a null field writes no key at all rather than a
        // JSON null.
        out.beginObject();
        if (value.issuer != null) {
            out.name("iss");
            out.value(value.issuer);
        }
        if (value.userId != null) {
            out.name("sub");
            out.value(value.userId);
        }
        if (value.clientId != null) {
            out.name("aud");
            out.value(value.clientId);
        }
        if (value.issuedAt != null) {
            out.name("iat");
            dateAdapter.write(out, value.issuedAt);
        }
        if (value.expireAt != null) {
            out.name("exp");
            dateAdapter.write(out, value.expireAt);
        }
        if (value.scopes != null) {
            out.name("scopes");
            stringArrayAdapter.write(out, value.scopes);
        }
        if (value.tokenId != null) {
            out.name("token_id");
            out.value(value.tokenId);
        }
        if (value.tokenSecret != null) {
            out.name("token_secret");
            out.value(value.tokenSecret);
        }
        if (value.loginEmail != null) {
            out.name("login_email");
            out.value(value.loginEmail);
        }
        if (value.loginPhoneNumber != null) {
            out.name("login_phone_number");
            out.value(value.loginPhoneNumber);
        }
        if (value.originClientId != null) {
            out.name("origin_client_id");
            out.value(value.originClientId);
        }
        if (value.jwtId != null) {
            out.name("jti");
            out.value(value.jwtId);
        }
        out.endObject();
    }

    @Override
    public XflagAccount read(JsonReader in) throws IOException {
        // Starts from an empty account, so any key missing from the input leaves its field null.
        XflagAccount __result = new XflagAccount();
        in.beginObject();
        while (in.hasNext()) {
            String _name = in.nextName();
            // Keys are matched by name in any order, and when a key repeats, the last value wins.
            // For input with iss set to a, an unknown key x and sub set to null, issuer becomes a,
            // x is skipped and userId stays null.
            switch (_name) {
                case "iss":
                    // An explicit JSON null is consumed and the field is left null; nextString
                    // would throw on a null token.
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                    } else {
                        __result.issuer = in.nextString();
                    }
                    break;
                case "sub":
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                    } else {
                        __result.userId = in.nextString();
                    }
                    break;
                case "aud":
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                    } else {
                        __result.clientId = in.nextString();
                    }
                    break;
                case "iat":
                    // Null handling for dates and arrays is left to the delegate adapters, so
                    // there is no peek here.
                    __result.issuedAt = dateAdapter.read(in);
                    break;
                case "exp":
                    __result.expireAt = dateAdapter.read(in);
                    break;
                case "scopes":
                    __result.scopes = stringArrayAdapter.read(in);
                    break;
                case "token_id":
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                    } else {
                        __result.tokenId = in.nextString();
                    }
                    break;
                case "token_secret":
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                    } else {
                        __result.tokenSecret = in.nextString();
                    }
                    break;
                case "login_email":
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                    } else {
                        __result.loginEmail = in.nextString();
                    }
                    break;
                case "login_phone_number":
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                    } else {
                        __result.loginPhoneNumber = in.nextString();
                    }
                    break;
                case "origin_client_id":
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                    } else {
                        __result.originClientId = in.nextString();
                    }
                    break;
                case "jti":
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                    } else {
                        __result.jwtId = in.nextString();
                    }
                    break;
                default:
                    // An unknown key is skipped along with its whole value, objects and arrays
                    // included, so extra claims do not break parsing.
                    in.skipValue();
            }
        }
        // endObject checks that the object has closed and leaves the reader positioned after it
        // for the caller.
        in.endObject();
        return __result;
    }
}
