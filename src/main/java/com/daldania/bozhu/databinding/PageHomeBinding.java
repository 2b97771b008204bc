/*
 * Binds the page_home layout, whose root must be a ScrollView, to its two required child views:
 * inflate builds the tree and bind looks up btnGoWork then tvHomeVer, throwing on the first one
 * absent.
 */
package com.daldania.bozhu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.daldania.bozhu.R;

public final class PageHomeBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnGoWork;

  @NonNull
  public final TextView tvHomeVer;

  private PageHomeBinding(@NonNull ScrollView rootView, @NonNull Button btnGoWork,
      @NonNull TextView tvHomeVer) {
    this.rootView = rootView;
    this.btnGoWork = btnGoWork;
    this.tvHomeVer = tvHomeVer;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static PageHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PageHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.page_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PageHomeBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id left in `id` for the error below.
    int id;
    missingId: {
      id = R.id.btnGoWork;
      // The local's declared type adds a cast, so a view with this id that is not a Button throws
      // ClassCastException here rather than returning null.
      Button btnGoWork = ViewBindings.findChildViewById(rootView, id);
      if (btnGoWork == null) {
        break missingId;
      }

      id = R.id.tvHomeVer;
      TextView tvHomeVer = ViewBindings.findChildViewById(rootView, id);
      if (tvHomeVer == null) {
        break missingId;
      }

      return new PageHomeBinding((ScrollView) rootView, btnGoWork, tvHomeVer);
    }
    // Example: with both views absent, id stops at R.id.btnGoWork and only that name appears in
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
