package com.garnevo.skewer.connect.entity;

import com.b.b.c.a_2;
import com.b.b.d.b_2;
import com.b.b.d.c_2;
import com.b.b.f;
import com.b.b.v;

import java.io.IOException;

public class Session_StaticGsonTypeAdapter extends v<Session> {
  public Session_StaticGsonTypeAdapter(f gson, a_2<Session> unused) {
}
  @Override
  public void write(c_2 out, Session value) throws IOException {
  out.d();
   // A null code adds no key to the output.
   if (value.code != null) {
  out.a("code");
  out.b(value.code);
}
  out.e();
}
  @Override
  public Session read(com.b.b.d.a_2 in) throws IOException {
  Session result = new  Session();
  in.c();
while (in.e()) {
  switch (in.g()) {
    case "code": 
      // A NULL value leaves code null, and a repeated key keeps the last value.
      if (in.f() == b_2.NULL) {
        in.j();
      } else {
        result.code = in.h();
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
