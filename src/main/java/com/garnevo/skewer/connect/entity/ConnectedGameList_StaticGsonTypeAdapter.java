package com.garnevo.skewer.connect.entity;

import com.b.b.c.a_2;
import com.b.b.d.c_2;
import com.b.b.f;
import com.b.b.v;

import java.io.IOException;

public class ConnectedGameList_StaticGsonTypeAdapter extends v<ConnectedGameList> {
  private final v<ConnectedGame[]> gamesAdapter;
  /**
   * The array adapter is looked up once here and reused for every read and write; the type
   * argument is ignored.
   */
  public ConnectedGameList_StaticGsonTypeAdapter(f gson, a_2<ConnectedGameList> unused) {
  this.gamesAdapter = gson.a(a_2.b(ConnectedGame[].class));
}
  @Override
  public void write(c_2 out, ConnectedGameList value) throws IOException {
  out.d();
   // A null games field adds nothing to the output, so it reads back as null.
   if (value.games != null) {
  out.a("games");
  gamesAdapter.write(out, value.games);
}
  out.e();
}
  @Override
  public ConnectedGameList read(com.b.b.d.a_2 in) throws IOException {
  ConnectedGameList result = new  ConnectedGameList();
  in.c();
while (in.e()) {
  switch (in.g()) {
    case "games": 
      result.games = gamesAdapter.read(in);
      continue;
    // Keys other than games leave the result unchanged.
    default: 
      in.n();
      continue;
  }
}
  in.d();
  
  return result;
}
}
