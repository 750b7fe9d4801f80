/*
 * Reads and writes BackupNotifyResponse as a JSON object with one key, user_id. Reading handles
 * each name in a single switch and marks it as handled, skipping the value of any other key.
 * Writing omits the key when the field is null.
 */
package com.garnevo.skewer.backup;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class BackupNotifyResponse_StaticGsonTypeAdapter extends TypeAdapter<BackupNotifyResponse> {
    public BackupNotifyResponse_StaticGsonTypeAdapter(Gson gson, TypeToken<BackupNotifyResponse> type) {
    }

    @Override
    public void write(JsonWriter out, BackupNotifyResponse src) throws IOException {
        out.beginObject();
        if (src.userId != null) {
            out.name("user_id");
            out.value(src.userId);
        }
        out.endObject();
    }

    @Override
    public BackupNotifyResponse read(JsonReader reader) throws IOException {
        BackupNotifyResponse dst = new BackupNotifyResponse();
        String $nextProp;
        reader.beginObject();
        while (reader.hasNext()) {
            $nextProp = reader.nextName();
            // Set only when the name equals user_id, so every other key, including one with a
            // matching hash, falls through to skipValue and the reader stays in step.
            boolean $wasHandled = false;
            switch ($nextProp.hashCode()) {
                case -147132913:
                    if ($nextProp.equals("user_id")) {
                        $wasHandled = true;
                        // A JSON null is consumed with nextNull and leaves the field null, since
                        // nextString would throw on it.
                        if (reader.peek() != JsonToken.NULL) {
                            dst.userId = reader.nextString();
                            break;
                        }
                        reader.nextNull();
                        break;
                    }
                    break;
            }
            if (!$wasHandled) {
                reader.skipValue();
            }
        }
        reader.endObject();
        return dst;
    }
}
