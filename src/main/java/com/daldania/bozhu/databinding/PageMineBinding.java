/*
 * Binds the page_mine layout, with a ScrollView root, to fourteen required child views, four typed
 * as Button and ten as TextView. bind checks the ids in alphabetical order, keeps each found view
 * in a final public field through the private constructor, and stops at the first missing one with
 * a NullPointerException naming it. inflate only builds the tree from R.layout.page_mine and
 * delegates to bind.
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

public final class PageMineBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnCard;

  @NonNull
  public final Button btnChangelog;

  @NonNull
  public final Button btnCopyPromo;

  /**
   * Typed as TextView although its id starts with btn, so callers get only TextView methods; a
   * Button in the layout still fits because Button extends TextView.
   */
  @NonNull
  public final TextView btnEditProfile;

  @NonNull
  public final Button btnLogout;

  @NonNull
  public final TextView btnOpenInvite;

  @NonNull
  public final TextView tvAccount;

  @NonNull
  public final TextView tvAvatar;

  @NonNull
  public final TextView tvDevice;

  @NonNull
  public final TextView tvPromoCode;

  @NonNull
  public final TextView tvPromoLink;

  @NonNull
  public final TextView tvServer;

  @NonNull
  public final TextView tvUpdate;

  @NonNull
  public final TextView tvWhoMine;

  /**
   * Parameter order must match the call in bind; many parameters share the TextView type, so
   * swapping two of them would still compile and bind the wrong views.
   */
  private PageMineBinding(@NonNull ScrollView rootView, @NonNull Button btnCard,
      @NonNull Button btnChangelog, @NonNull Button btnCopyPromo, @NonNull TextView btnEditProfile,
      @NonNull Button btnLogout, @NonNull TextView btnOpenInvite, @NonNull TextView tvAccount,
      @NonNull TextView tvAvatar, @NonNull TextView tvDevice, @NonNull TextView tvPromoCode,
      @NonNull TextView tvPromoLink, @NonNull TextView tvServer, @NonNull TextView tvUpdate,
      @NonNull TextView tvWhoMine) {
    this.rootView = rootView;
    this.btnCard = btnCard;
    this.btnChangelog = btnChangelog;
    this.btnCopyPromo = btnCopyPromo;
    this.btnEditProfile = btnEditProfile;
    this.btnLogout = btnLogout;
    this.btnOpenInvite = btnOpenInvite;
    this.tvAccount = tvAccount;
    this.tvAvatar = tvAvatar;
    this.tvDevice = tvDevice;
    this.tvPromoCode = tvPromoCode;
    this.tvPromoLink = tvPromoLink;
    this.tvServer = tvServer;
    this.tvUpdate = tvUpdate;
    this.tvWhoMine = tvWhoMine;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static PageMineBinding inflate(@NonNull LayoutInflater inflater) {
    // The root is returned unattached and without layout params from any parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PageMineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false keeps the returned view as the page root even when a
    // parent is given; attaching happens below only if asked, and then parent must be non-null.
    View root = inflater.inflate(R.layout.page_mine, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PageMineBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id left in `id` for the error below.
    int id;
    missingId: {
      id = R.id.btnCard;
      Button btnCard = ViewBindings.findChildViewById(rootView, id);
      if (btnCard == null) {
        break missingId;
      }

      id = R.id.btnChangelog;
      Button btnChangelog = ViewBindings.findChildViewById(rootView, id);
      if (btnChangelog == null) {
        break missingId;
      }

      id = R.id.btnCopyPromo;
      Button btnCopyPromo = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyPromo == null) {
        break missingId;
      }

      id = R.id.btnEditProfile;
      // The declared TextView type inserts a cast, so a Button or other TextView subclass with
      // this id is accepted, while a view of an unrelated type throws ClassCastException.
      TextView btnEditProfile = ViewBindings.findChildViewById(rootView, id);
      if (btnEditProfile == null) {
        break missingId;
      }

      id = R.id.btnLogout;
      Button btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.btnOpenInvite;
      // Same TextView lookup as btnEditProfile, so the view with this id need only be a TextView.
      TextView btnOpenInvite = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenInvite == null) {
        break missingId;
      }

      id = R.id.tvAccount;
      TextView tvAccount = ViewBindings.findChildViewById(rootView, id);
      if (tvAccount == null) {
        break missingId;
      }

      id = R.id.tvAvatar;
      TextView tvAvatar = ViewBindings.findChildViewById(rootView, id);
      if (tvAvatar == null) {
        break missingId;
      }

      id = R.id.tvDevice;
      TextView tvDevice = ViewBindings.findChildViewById(rootView, id);
      if (tvDevice == null) {
        break missingId;
      }

      id = R.id.tvPromoCode;
      TextView tvPromoCode = ViewBindings.findChildViewById(rootView, id);
      if (tvPromoCode == null) {
        break missingId;
      }

      id = R.id.tvPromoLink;
      TextView tvPromoLink = ViewBindings.findChildViewById(rootView, id);
      if (tvPromoLink == null) {
        break missingId;
      }

      id = R.id.tvServer;
      TextView tvServer = ViewBindings.findChildViewById(rootView, id);
      if (tvServer == null) {
        break missingId;
      }

      id = R.id.tvUpdate;
      TextView tvUpdate = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdate == null) {
        break missingId;
      }

      id = R.id.tvWhoMine;
      TextView tvWhoMine = ViewBindings.findChildViewById(rootView, id);
      if (tvWhoMine == null) {
        break missingId;
      }

      // Arguments follow the constructor's parameter order; the cast to ScrollView throws
      // ClassCastException if page_mine's root is another type.
      return new PageMineBinding((ScrollView) rootView, btnCard, btnChangelog, btnCopyPromo,
          btnEditProfile, btnLogout, btnOpenInvite, tvAccount, tvAvatar, tvDevice, tvPromoCode,
          tvPromoLink, tvServer, tvUpdate, tvWhoMine);
    }
    // Example: if tvServer and tvWhoMine are both absent, the eleven earlier lookups pass, id is
    // left at R.id.tvServer, and only tvServer is named in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
