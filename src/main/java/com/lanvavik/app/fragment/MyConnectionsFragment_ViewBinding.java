package com.lanvavik.app.fragment;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import butterknife.Unbinder;

import io.fluenzity.app.R;

public class MyConnectionsFragment_ViewBinding implements Unbinder {
  private MyConnectionsFragment target;

  public MyConnectionsFragment_ViewBinding(MyConnectionsFragment target, View source) {
    this.target = target;

    target.list = butterknife.a.a_2.a(source, R.id.list, "field 'list'", RecyclerView.class);
    target.mainLoader = butterknife.a.a_2.a(source, R.id.mainLoader, "field 'mainLoader'", ProgressBar.class);
  }
}
