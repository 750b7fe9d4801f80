/*
 * Gson adapter mapping DisconnectGame to and from a JSON object with a single game_id key. A null
 * value is omitted on write and left null on read, and any other key is skipped.
 */
package com.garnevo.skewer.connect.entity;

import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;

import java.io.IOException;

public class DisconnectGame_StaticGsonTypeAdapter extends TypeAdapter<DisconnectGame> {
  public DisconnectGame_StaticGsonTypeAdapter(Gson gson, TypeToken<DisconnectGame> unused) {
}
  @Override
  public void write(JsonWriter out, DisconnectGame value) throws IOException {
  out.beginObject();
   if (value.gameId != null) {
  out.name("game_id");
  out.value(value.gameId);
}
  out.endObject();
}
  @Override
  public DisconnectGame read(com.google.gson.stream.JsonReader in) throws IOException {
  DisconnectGame result = new  DisconnectGame();
  in.beginObject();
while (in.hasNext()) {
  switch (in.nextName()) {
    case "game_id": 
      // A JSON null is consumed explicitly because nextString rejects null tokens.
      if (in.peek() == JsonToken.NULL) {
        in.nextNull();
      } else {
        result.gameId = in.nextString();
      }
      continue;

    // Extra fields are read past so the reader stays positioned at the next key.
    default: 
      in.skipValue();
      continue;
  }
}
  in.endObject();
  
  return result;
}
}
