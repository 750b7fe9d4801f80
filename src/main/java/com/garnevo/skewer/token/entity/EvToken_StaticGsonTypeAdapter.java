/*
 * Converts EvToken to and from a JSON object whose only recognized key is "ev_token", accessing
 * the field directly rather than through reflection. The constructor keeps neither the Gson nor
 * the type argument.
 */
package com.garnevo.skewer.token.entity;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class EvToken_StaticGsonTypeAdapter extends TypeAdapter<EvToken> {
  public EvToken_StaticGsonTypeAdapter(Gson gson, TypeToken<EvToken> type) {
  }

  @Override public void write(JsonWriter writer, EvToken object) throws IOException {
    writer.beginObject();
    // A null token leaves the key out entirely, so the output is {} rather than a JSON null value.
    if (object.evToken != null) {
      writer.name("ev_token");
      writer.value(object.evToken);
    }
    writer.endObject();
  }

  @Override public EvToken read(JsonReader reader) throws IOException {
    EvToken object = new EvToken();
    reader.beginObject();
    while (reader.hasNext()) {
      String name_ = reader.nextName();
      int fieldIndex = -1;
      // The hash switch narrows the candidates cheaply, and the equals check confirms the match,
      // since different names can share a hash code.
      switch (name_.hashCode()) {
        case 111747307: if (name_.equals("ev_token")) { fieldIndex = 0; } break;
        default: // do nothing
      }
      switch (fieldIndex) {
        case 0: {
          // An explicit JSON null is consumed and leaves the field null.
          if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
          } else {
            object.evToken = reader.nextString();
          }
          break;
        }
        default: {
          // An unknown key is skipped together with its whole value, nested objects included, so
          // extra fields do not break parsing.
          reader.skipValue();
          break;
        }
      }
    }
    reader.endObject();
    return object;
  }
}
