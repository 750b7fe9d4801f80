package com.garnevo.skewer.connect.entity;

import com.b.b.c.a_2;
import com.b.b.d.b_2;
import com.b.b.d.c_2;
import com.b.b.f;
import com.b.b.v;

import java.io.IOException;

public class ConnectedGame_StaticGsonTypeAdapter extends v<ConnectedGame> {
  public ConnectedGame_StaticGsonTypeAdapter(f gson, a_2<ConnectedGame> unused) {
}
  @Override
  public void write(c_2 out, ConnectedGame value) throws IOException {
  // Null fields add nothing, so only the keys that were set are written, always in the order
  // game_id, game_user_id, connected_at.
  out.d();
   if (value.gameId != null) {
  out.a("game_id");
  out.b(value.gameId);
}
   if (value.gameUserId != null) {
  out.a("game_user_id");
  out.b(value.gameUserId);
}
   if (value.connectedAt != null) {
  out.a("connected_at");
  out.b(value.connectedAt);
}
  out.e();
}
  @Override
  public ConnectedGame read(com.b.b.d.a_2 in) throws IOException {
  ConnectedGame result = new  ConnectedGame();
  in.c();
// Keys may arrive in any order. A repeated key overwrites the earlier value, and other keys change
// nothing.
while (in.e()) {
  switch (in.g()) {
    case "game_id": 
      // A NULL value leaves the field null instead of failing the read.
      if (in.f() == b_2.NULL) {
        in.j();
      } else {
        result.gameId = in.h();
      }
      continue;

    case "game_user_id": 
      if (in.f() == b_2.NULL) {
        in.j();
      } else {
        result.gameUserId = in.h();
      }
      continue;

    case "connected_at": 
      if (in.f() == b_2.NULL) {
        in.j();
      } else {
        result.connectedAt = in.h();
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
