package com.lanvavik.app.custom;

import android.content.Context;

import com.b.a.d.c.g;
import com.b.a.e_2;
import com.b.a.j_2;
import com.lanvavik.app.handler.VSOkHttpClient;

import java.io.InputStream;

public class OkHttpGlideModule extends com.b.a.f.a_2 {

  @Override public void a(Context context, e_2 builder, j_2 options) {
    // Hands the shared client from VSOkHttpClient to the factory registered below.
    com.b.a.c.a.c_2.a_2 okHttpFactory = new com.b.a.c.a.c_2.a_2(VSOkHttpClient.getClient());
    builder.h().b(g.class, InputStream.class, okHttpFactory);
  }
}
