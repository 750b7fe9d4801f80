/*
 * Gson adapter mapping ConnectedGameList to and from a JSON object whose only recognised key is
 * games, handing the array itself to Gson's adapter for ConnectedGame[].
 */
package com.garnevo.skewer.connect.entity;

import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonWriter;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;

import java.io.IOException;

public class ConnectedGameList_StaticGsonTypeAdapter extends TypeAdapter<ConnectedGameList> {
  private final TypeAdapter<ConnectedGame[]> gamesAdapter;
  public ConnectedGameList_StaticGsonTypeAdapter(Gson gson, TypeToken<ConnectedGameList> unused) {
  // The array adapter is looked up once per adapter instance, not on every read.
  this.gamesAdapter = gson.getAdapter(TypeToken.get(ConnectedGame[].class));
}
  @Override
  public void write(JsonWriter out, ConnectedGameList value) throws IOException {
  out.beginObject();
   // A null array is left out of the output rather than written as null.
   if (value.games != null) {
  out.name("games");
  gamesAdapter.write(out, value.games);
}
  out.endObject();
}
  @Override
  public ConnectedGameList read(com.google.gson.stream.JsonReader in) throws IOException {
  ConnectedGameList result = new  ConnectedGameList();
  in.beginObject();
while (in.hasNext()) {
  switch (in.nextName()) {
    case "games": 
      result.games = gamesAdapter.read(in);
      continue;
    // Unknown keys are skipped, so extra server fields do not break parsing.
    default: 
      in.skipValue();
      continue;
  }
}
  in.endObject();
  
  return result;
}
}
