/*
 * Gson adapter mapping Session to and from a JSON object with one code key, writing that key only
 * when it is non-null.
 */
package com.garnevo.skewer.connect.entity;

import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;

import java.io.IOException;

public class Session_StaticGsonTypeAdapter extends TypeAdapter<Session> {
  public Session_StaticGsonTypeAdapter(Gson gson, TypeToken<Session> unused) {
}
  @Override
  public void write(JsonWriter out, Session value) throws IOException {
  out.beginObject();
   if (value.code != null) {
  out.name("code");
  out.value(value.code);
}
  out.endObject();
}
  @Override
  public Session read(com.google.gson.stream.JsonReader in) throws IOException {
  Session result = new  Session();
  in.beginObject();
while (in.hasNext()) {
  switch (in.nextName()) {
    case "code": 
      // A null code is consumed and left null, so the success callback then receives null.
      if (in.peek() == JsonToken.NULL) {
        in.nextNull();
      } else {
        result.code = in.nextString();
      }
      continue;

    // Any other key is skipped, so parsing tolerates fields the server adds.
    default: 
      in.skipValue();
      continue;
  }
}
  in.endObject();
  
  return result;
}
}
