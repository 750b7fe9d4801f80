/*
 * Gson adapter between ConnectedGame and a snake_case JSON object. Writing emits only non-null
 * fields; reading fills fields by key, treats a JSON null as absent and skips unknown keys.
 */
package com.garnevo.skewer.connect.entity;

import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;

import java.io.IOException;

public class ConnectedGame_StaticGsonTypeAdapter extends TypeAdapter<ConnectedGame> {
  /**
   * The Gson instance and type token are accepted but not kept, because every field is a plain
   * string.
   */
  public ConnectedGame_StaticGsonTypeAdapter(Gson gson, TypeToken<ConnectedGame> unused) {
}
  @Override
  public void write(JsonWriter out, ConnectedGame value) throws IOException {
  out.beginObject();
   if (value.gameId != null) {
  out.name("game_id");
  out.value(value.gameId);
}
   if (value.gameUserId != null) {
  out.name("game_user_id");
  out.value(value.gameUserId);
}
   if (value.connectedAt != null) {
  out.name("connected_at");
  out.value(value.connectedAt);
}
  out.endObject();
}
  @Override
  public ConnectedGame read(com.google.gson.stream.JsonReader in) throws IOException {
  ConnectedGame result = new  ConnectedGame();
  in.beginObject();
while (in.hasNext()) {
  switch (in.nextName()) {
    case "game_id": 
      // A JSON null is consumed and the field stays null; calling nextString on a null token would
      // throw.
      if (in.peek() == JsonToken.NULL) {
        in.nextNull();
      } else {
        result.gameId = in.nextString();
      }
      continue;

    case "game_user_id": 
      if (in.peek() == JsonToken.NULL) {
        in.nextNull();
      } else {
        result.gameUserId = in.nextString();
      }
      continue;

    // The timestamp is stored as whatever string the server sent, with no date parsing.
    case "connected_at": 
      if (in.peek() == JsonToken.NULL) {
        in.nextNull();
      } else {
        result.connectedAt = in.nextString();
      }
      continue;

    default: 
      in.skipValue();
      continue;
  }
}
  in.endObject();
  
  return result;
}
}
