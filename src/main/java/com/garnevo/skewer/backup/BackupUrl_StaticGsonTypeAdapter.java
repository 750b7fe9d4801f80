/*
 * Reads and writes BackupUrl as a JSON object with keys request_url and user_id. Reading maps each
 * name to a field index, confirming the hash match with equals, and then reads the value by index.
 * JSON nulls and unknown keys leave the fields at null. Writing omits null fields, so absent and
 * null values both come out absent.
 */
package com.garnevo.skewer.backup;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class BackupUrl_StaticGsonTypeAdapter extends TypeAdapter<BackupUrl> {
    public BackupUrl_StaticGsonTypeAdapter(Gson gson, TypeToken<BackupUrl> type) {
    }

    @Override
    public void write(JsonWriter out, BackupUrl src) throws IOException {
        out.beginObject();
        if (src.requestUrl != null) {
            out.name("request_url");
            out.value(src.requestUrl);
        }
        if (src.userId != null) {
            out.name("user_id");
            out.value(src.userId);
        }
        out.endObject();
    }

    @Override
    public BackupUrl read(JsonReader reader) throws IOException {
        BackupUrl dst = new BackupUrl();
        String $nextProp;
        reader.beginObject();
        while (reader.hasNext()) {
            $nextProp = reader.nextName();
            // 65535 matches no index case, so an unrecognized name reaches the default branch,
            // which skips its value and leaves the reader at the next name.
            char fieldIndex = 65535;
            switch ($nextProp.hashCode()) {
                case -147132913:
                    if ($nextProp.equals("user_id")) {
                        fieldIndex = 1;
                        break;
                    }
                    break;
                case 1150420927:
                    if ($nextProp.equals("request_url")) {
                        fieldIndex = 0;
                        break;
                    }
                    break;
            }
            switch (fieldIndex) {
                case 0:
                    // Null is consumed explicitly because nextString would throw on it.
                    if (reader.peek() == JsonToken.NULL) {
                        reader.nextNull();
                        break;
                    }
                    dst.requestUrl = reader.nextString();
                    break;
                case 1:
                    if (reader.peek() == JsonToken.NULL) {
                        reader.nextNull();
                        break;
                    }
                    dst.userId = reader.nextString();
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
