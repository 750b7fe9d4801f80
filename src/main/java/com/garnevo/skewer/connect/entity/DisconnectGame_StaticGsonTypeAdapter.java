package com.garnevo.skewer.connect.entity;

import com.b.b.c.a_2;
import com.b.b.d.b_2;
import com.b.b.d.c_2;
import com.b.b.f;
import com.b.b.v;

import java.io.IOException;

public class DisconnectGame_StaticGsonTypeAdapter extends v<DisconnectGame> {
  public DisconnectGame_StaticGsonTypeAdapter(f gson, a_2<DisconnectGame> unused) {
}
  @Override
  public void write(c_2 out, DisconnectGame value) throws IOException {
  out.d();
   // A null gameId adds no key to the output.
   if (value.gameId != null) {
  out.a("game_id");
  out.b(value.gameId);
}
  out.e();
}
  @Override
  public DisconnectGame read(com.b.b.d.a_2 in) throws IOException {
  DisconnectGame result = new  DisconnectGame();
  in.c();
while (in.e()) {
  switch (in.g()) {
    // A NULL value leaves gameId null, and a repeated key keeps the last value.
    case "game_id": 
      if (in.f() == b_2.NULL) {
        in.j();
      } else {
        result.gameId = in.h();
      }
      continue;

    default: 
      in.n();
      continue;
  }
}
  in.d();
  
  return result;
}
}
