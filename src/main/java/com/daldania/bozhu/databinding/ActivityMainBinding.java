/*
 * Builds a typed holder for the activity_main layout: inflate creates the view tree and hands it
 * to bind, which looks up eight required children by id, wraps five of them in the page binding
 * classes through their own bind methods, and keeps the rest as plain views. Lookups run in
 * alphabetical id order and stop at the first absent id, which is reported in a
 * NullPointerException. All fields are final and set once in the private constructor, so a binding
 * cannot be re-pointed after construction.
 */
package com.daldania.bozhu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.daldania.bozhu.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout bottomNav;

  @NonNull
  public final PageLoginBinding boxLogin;

  @NonNull
  public final PageHomeBinding pageHome;

  @NonNull
  public final PageMineBinding pageMine;

  @NonNull
  public final PageRoomBinding pageRoom;

  @NonNull
  public final PageWorkBinding pageWork;

  @NonNull
  public final MaterialToolbar topBar;

  @NonNull
  public final View topDivider;

  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout bottomNav,
      @NonNull PageLoginBinding boxLogin, @NonNull PageHomeBinding pageHome,
      @NonNull PageMineBinding pageMine, @NonNull PageRoomBinding pageRoom,
      @NonNull PageWorkBinding pageWork, @NonNull MaterialToolbar topBar,
      @NonNull View topDivider) {
    this.rootView = rootView;
    this.bottomNav = bottomNav;
    this.boxLogin = boxLogin;
    this.pageHome = pageHome;
    this.pageMine = pageMine;
    this.pageRoom = pageRoom;
    this.pageWork = pageWork;
    this.topBar = topBar;
    this.topDivider = topDivider;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets attachToRoot false, so the layout's own root comes back; parent only
    // supplies matching layout params, and attaching is done by hand below, where a true
    // attachToParent with a null parent throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id left in `id` for the error below.
    int id;
    missingId: {
      id = R.id.bottomNav;
      LinearLayout bottomNav = ViewBindings.findChildViewById(rootView, id);
      if (bottomNav == null) {
        break missingId;
      }

      id = R.id.boxLogin;
      View boxLogin = ViewBindings.findChildViewById(rootView, id);
      if (boxLogin == null) {
        break missingId;
      }
      // Binding a page here also runs that page's bind, so a view missing inside the login page
      // throws from PageLoginBinding.bind before pageHome is even looked up.
      PageLoginBinding binding_boxLogin = PageLoginBinding.bind(boxLogin);

      id = R.id.pageHome;
      View pageHome = ViewBindings.findChildViewById(rootView, id);
      if (pageHome == null) {
        break missingId;
      }
      PageHomeBinding binding_pageHome = PageHomeBinding.bind(pageHome);

      id = R.id.pageMine;
      View pageMine = ViewBindings.findChildViewById(rootView, id);
      if (pageMine == null) {
        break missingId;
      }
      PageMineBinding binding_pageMine = PageMineBinding.bind(pageMine);

      id = R.id.pageRoom;
      View pageRoom = ViewBindings.findChildViewById(rootView, id);
      if (pageRoom == null) {
        break missingId;
      }
      PageRoomBinding binding_pageRoom = PageRoomBinding.bind(pageRoom);

      id = R.id.pageWork;
      View pageWork = ViewBindings.findChildViewById(rootView, id);
      if (pageWork == null) {
        break missingId;
      }
      PageWorkBinding binding_pageWork = PageWorkBinding.bind(pageWork);

      id = R.id.topBar;
      MaterialToolbar topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.topDivider;
      View topDivider = ViewBindings.findChildViewById(rootView, id);
      if (topDivider == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root view is not a LinearLayout; it runs only
      // after all eight lookups succeed.
      return new ActivityMainBinding((LinearLayout) rootView, bottomNav, binding_boxLogin,
          binding_pageHome, binding_pageMine, binding_pageRoom, binding_pageWork, topBar,
          topDivider);
    }
    // Example: if pageHome and topBar are both absent, id still holds R.id.pageHome, so the
    // message names only it, in the package:id/pageHome form that getResourceName returns.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
