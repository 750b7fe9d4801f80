/*
 * Reads and writes ExchangeTokenResponse as a JSON object whose keys token_type and id_token map
 * to the two package-visible fields. Reading walks the object's names, maps each one to a field
 * index in a first switch, then reads the value in a second switch. Unknown keys and JSON nulls
 * are consumed without touching the fields, so those fields stay null. Writing emits only the
 * non-null fields.
 */
package com.garnevo.skewer.account.internal.jwt;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class ExchangeTokenResponse_StaticGsonTypeAdapter extends TypeAdapter<ExchangeTokenResponse> {
    public ExchangeTokenResponse_StaticGsonTypeAdapter(Gson gson, TypeToken<ExchangeTokenResponse> type) {
    }

    @Override
    public void write(JsonWriter out, ExchangeTokenResponse src) throws IOException {
        out.beginObject();
        if (src.tokenType != null) {
            out.name("token_type");
            out.value(src.tokenType);
        }
        if (src.idToken != null) {
            out.name("id_token");
            out.value(src.idToken);
        }
        out.endObject();
    }

    @Override
    public ExchangeTokenResponse read(JsonReader reader) throws IOException {
        ExchangeTokenResponse dst = new ExchangeTokenResponse();
        String $nextProp;
        reader.beginObject();
        while (reader.hasNext()) {
            $nextProp = reader.nextName();
            // 65535 is the largest char value and matches no case below, so an unrecognized name
            // falls to the default branch and its value is skipped.
            char fieldIndex = 65535;
            // The hash switch narrows the candidates quickly; the equals check is still needed
            // because a different name can share the same hash.
            switch ($nextProp.hashCode()) {
                case -302143019:
                    if ($nextProp.equals("id_token")) {
                        fieldIndex = 1;
                        break;
                    }
                    break;
                case 101507520:
                    if ($nextProp.equals("token_type")) {
                        fieldIndex = 0;
                        break;
                    }
                    break;
            }
            switch (fieldIndex) {
                case 0:
                    // A JSON null must be consumed with nextNull, since nextString would throw on
                    // it; the field keeps its null default.
                    if (reader.peek() == JsonToken.NULL) {
                        reader.nextNull();
                        break;
                    }
                    dst.tokenType = reader.nextString();
                    break;
                case 1:
                    if (reader.peek() == JsonToken.NULL) {
                        reader.nextNull();
                        break;
                    }
                    dst.idToken = reader.nextString();
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        return dst;
    }
}
