/*
 * Wraps the room page layout in one object whose final fields give typed access to each of its
 * named child views. Both inflate overloads build the view tree from R.layout.page_room and hand
 * its root to bind. bind looks up every required child by ID, stopping at the first one it cannot
 * find. It then passes all the views to the private constructor, which only stores them. Because
 * bind is the only path to an instance, every field of a returned binding is already non-null and
 * fixed for its lifetime, and getRoot returns the same root view each time.
 */
package com.daldania.bozhu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.daldania.bozhu.R;

// ViewBinding for page_room.xml.
public final class PageRoomBinding implements ViewBinding {
  /**
   * Set from the view passed to bind, cast to LinearLayout only after every child lookup has
   * succeeded, so a root of another type fails with ClassCastException rather than the
   * missing-view error.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout boxAdv;

  @NonNull
  public final LinearLayout boxCarrier;

  /**
   * Declared as TextView, so callers get only TextView methods here without a cast, even though
   * the other btn fields are Buttons.
   */
  @NonNull
  public final TextView btnClearRoom;

  @NonNull
  public final Button btnGenScript;

  @NonNull
  public final Button btnPickVoice;

  @NonNull
  public final Button btnRoomBrowser;

  @NonNull
  public final Button btnRoomSave;

  @NonNull
  public final Button btnSaveDanmu;

  @NonNull
  public final Button btnSaveRoom;

  @NonNull
  public final Button btnVoice;

  @NonNull
  public final LinearLayout carEcom;

  @NonNull
  public final LinearLayout carGroupon;

  @NonNull
  public final LinearLayout carLead;

  @NonNull
  public final LinearLayout carMini;

  @NonNull
  public final EditText etDanmuKeywords;

  @NonNull
  public final EditText etDanmuSec;

  @NonNull
  public final EditText etRoom;

  @NonNull
  public final EditText etRoomName;

  @NonNull
  public final EditText etScriptRaw;

  @NonNull
  public final EditText etTopicN;

  @NonNull
  public final LinearLayout platDouyin;

  @NonNull
  public final LinearLayout platKs;

  @NonNull
  public final LinearLayout platPdd;

  @NonNull
  public final LinearLayout platTb;

  @NonNull
  public final LinearLayout platWx;

  @NonNull
  public final RadioButton rbEvery;

  @NonNull
  public final RadioButton rbInterval;

  @NonNull
  public final RadioButton rbModePara;

  @NonNull
  public final RadioButton rbModeSplit;

  @NonNull
  public final RadioGroup rgDanmuMode;

  @NonNull
  public final RadioGroup rgScriptMode;

  @NonNull
  public final TextView stDouyin;

  @NonNull
  public final TextView stKs;

  @NonNull
  public final TextView stPdd;

  @NonNull
  public final TextView stTb;

  @NonNull
  public final TextView stWx;

  @NonNull
  public final Switch swDebug;

  @NonNull
  public final Switch swMicYield;

  @NonNull
  public final Switch swReadName;

  @NonNull
  public final Switch swTopic;

  @NonNull
  public final TextView tvAdvArrow;

  /**
   * Typed as LinearLayout, not TextView, so text setters are not available on this field; its
   * lookup in bind uses the same type.
   */
  @NonNull
  public final LinearLayout tvAdvToggle;

  @NonNull
  public final TextView tvCarrierTip;

  @NonNull
  public final TextView tvDebugDesc;

  @NonNull
  public final TextView tvGenState;

  @NonNull
  public final TextView tvMicYieldDesc;

  @NonNull
  public final TextView tvRoomBack;

  @NonNull
  public final TextView tvRoomStep;

  @NonNull
  public final TextView tvRoomTitle;

  @NonNull
  public final TextView tvRoomVoice;

  @NonNull
  public final TextView tvScriptAdv;

  @NonNull
  public final TextView tvScriptCount;

  @NonNull
  public final TextView tvSlotChip;

  @NonNull
  public final TextView tvVoice;

  @NonNull
  public final TextView tvVoiceBadge;

  /**
   * Private, so bind is the only way to create an instance and the non-null checks there cannot be
   * skipped. Many parameters share a type, such as the eight Buttons and the many TextViews, so
   * swapping two arguments at the call in bind would still compile while wiring fields to the
   * wrong views; the order here must match that call exactly.
   */
  private PageRoomBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout boxAdv,
      @NonNull LinearLayout boxCarrier, @NonNull TextView btnClearRoom,
      @NonNull Button btnGenScript, @NonNull Button btnPickVoice, @NonNull Button btnRoomBrowser,
      @NonNull Button btnRoomSave, @NonNull Button btnSaveDanmu, @NonNull Button btnSaveRoom,
      @NonNull Button btnVoice, @NonNull LinearLayout carEcom, @NonNull LinearLayout carGroupon,
      @NonNull LinearLayout carLead, @NonNull LinearLayout carMini,
      @NonNull EditText etDanmuKeywords, @NonNull EditText etDanmuSec, @NonNull EditText etRoom,
      @NonNull EditText etRoomName, @NonNull EditText etScriptRaw, @NonNull EditText etTopicN,
      @NonNull LinearLayout platDouyin, @NonNull LinearLayout platKs, @NonNull LinearLayout platPdd,
      @NonNull LinearLayout platTb, @NonNull LinearLayout platWx, @NonNull RadioButton rbEvery,
      @NonNull RadioButton rbInterval, @NonNull RadioButton rbModePara,
      @NonNull RadioButton rbModeSplit, @NonNull RadioGroup rgDanmuMode,
      @NonNull RadioGroup rgScriptMode, @NonNull TextView stDouyin, @NonNull TextView stKs,
      @NonNull TextView stPdd, @NonNull TextView stTb, @NonNull TextView stWx,
      @NonNull Switch swDebug, @NonNull Switch swMicYield, @NonNull Switch swReadName,
      @NonNull Switch swTopic, @NonNull TextView tvAdvArrow, @NonNull LinearLayout tvAdvToggle,
      @NonNull TextView tvCarrierTip, @NonNull TextView tvDebugDesc, @NonNull TextView tvGenState,
      @NonNull TextView tvMicYieldDesc, @NonNull TextView tvRoomBack, @NonNull TextView tvRoomStep,
      @NonNull TextView tvRoomTitle, @NonNull TextView tvRoomVoice, @NonNull TextView tvScriptAdv,
      @NonNull TextView tvScriptCount, @NonNull TextView tvSlotChip, @NonNull TextView tvVoice,
      @NonNull TextView tvVoiceBadge) {
    // Stores the references with no checks of its own; non-nullness is guaranteed only by the
    // checks bind runs before calling.
    this.rootView = rootView;
    this.boxAdv = boxAdv;
    this.boxCarrier = boxCarrier;
    this.btnClearRoom = btnClearRoom;
    this.btnGenScript = btnGenScript;
    this.btnPickVoice = btnPickVoice;
    this.btnRoomBrowser = btnRoomBrowser;
    this.btnRoomSave = btnRoomSave;
    this.btnSaveDanmu = btnSaveDanmu;
    this.btnSaveRoom = btnSaveRoom;
    this.btnVoice = btnVoice;
    this.carEcom = carEcom;
    this.carGroupon = carGroupon;
    this.carLead = carLead;
    this.carMini = carMini;
    this.etDanmuKeywords = etDanmuKeywords;
    this.etDanmuSec = etDanmuSec;
    this.etRoom = etRoom;
    this.etRoomName = etRoomName;
    this.etScriptRaw = etScriptRaw;
    this.etTopicN = etTopicN;
    this.platDouyin = platDouyin;
    this.platKs = platKs;
    this.platPdd = platPdd;
    this.platTb = platTb;
    this.platWx = platWx;
    this.rbEvery = rbEvery;
    this.rbInterval = rbInterval;
    this.rbModePara = rbModePara;
    this.rbModeSplit = rbModeSplit;
    this.rgDanmuMode = rgDanmuMode;
    this.rgScriptMode = rgScriptMode;
    this.stDouyin = stDouyin;
    this.stKs = stKs;
    this.stPdd = stPdd;
    this.stTb = stTb;
    this.stWx = stWx;
    this.swDebug = swDebug;
    this.swMicYield = swMicYield;
    this.swReadName = swReadName;
    this.swTopic = swTopic;
    this.tvAdvArrow = tvAdvArrow;
    this.tvAdvToggle = tvAdvToggle;
    this.tvCarrierTip = tvCarrierTip;
    this.tvDebugDesc = tvDebugDesc;
    this.tvGenState = tvGenState;
    this.tvMicYieldDesc = tvMicYieldDesc;
    this.tvRoomBack = tvRoomBack;
    this.tvRoomStep = tvRoomStep;
    this.tvRoomTitle = tvRoomTitle;
    this.tvRoomVoice = tvRoomVoice;
    this.tvScriptAdv = tvScriptAdv;
    this.tvScriptCount = tvScriptCount;
    this.tvSlotChip = tvSlotChip;
    this.tvVoice = tvVoice;
    this.tvVoiceBadge = tvVoiceBadge;
  }

  /**
   * Fulfils the ViewBinding contract: this is the view to place on screen or return from a
   * fragment's view creation, and it is the same object bind received.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent and false, so the layout is built standalone; as with any LayoutInflater
   * call without a parent, layout_ attributes on the XML root are not resolved against a
   * container.
   */
  @NonNull
  public static PageRoomBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * With attachToParent true the parent must be non-null, because parent.addView is then called on
   * it directly; with false the parent may be null and is used only for the inflate call.
   */
  @NonNull
  public static PageRoomBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false for attaching, because inflating with true would return the parent
    // rather than the layout's own root, and bind needs the layout root. Attaching is done by hand
    // below instead.
    View root = inflater.inflate(R.layout.page_room, parent, false);
    if (attachToParent) {
      // addView with no index appends the new root as the parent's last child.
      parent.addView(root);
    }
    // Binding a freshly inflated page_room layout should find every ID. A mismatch between this
    // class and the XML surfaces here as the NullPointerException thrown by bind.
    return bind(root);
  }

  /**
   * Accepts any already-built view, not only one from inflate, as long as it holds all the
   * required children. The result is a new binding on each call, so two calls on the same root
   * give two objects that reference the same views.
   */
  @NonNull
  public static PageRoomBinding bind(@NonNull View rootView) {
    // Look up each required child; the first missing one is reported by its ID.
    int id;
    // Each break leaves this block early, skipping the return and falling through to the throw
    // below with id still set to the lookup that failed. Lookups run in a fixed order, so if
    // several views are missing only the first is reported: with both boxAdv and tvVoiceBadge
    // absent, the message names boxAdv.
    missingId: {
      // id is assigned before each lookup so that it already holds the failing ID when a break
      // happens; assigning it after the null check would report the previous, successful ID.
      id = R.id.boxAdv;
      // The generic return type is inferred from this variable, so a view found under this ID but
      // of another class fails with ClassCastException at this assignment, not with the
      // missing-view message.
      LinearLayout boxAdv = ViewBindings.findChildViewById(rootView, id);
      if (boxAdv == null) {
        break missingId;
      }

      id = R.id.boxCarrier;
      LinearLayout boxCarrier = ViewBindings.findChildViewById(rootView, id);
      if (boxCarrier == null) {
        break missingId;
      }

      // Because the variable is a TextView, any TextView subclass found under this ID, a Button
      // included, is accepted.
      id = R.id.btnClearRoom;
      TextView btnClearRoom = ViewBindings.findChildViewById(rootView, id);
      if (btnClearRoom == null) {
        break missingId;
      }

      id = R.id.btnGenScript;
      Button btnGenScript = ViewBindings.findChildViewById(rootView, id);
      if (btnGenScript == null) {
        break missingId;
      }

      id = R.id.btnPickVoice;
      Button btnPickVoice = ViewBindings.findChildViewById(rootView, id);
      if (btnPickVoice == null) {
        break missingId;
      }

      id = R.id.btnRoomBrowser;
      Button btnRoomBrowser = ViewBindings.findChildViewById(rootView, id);
      if (btnRoomBrowser == null) {
        break missingId;
      }

      id = R.id.btnRoomSave;
      Button btnRoomSave = ViewBindings.findChildViewById(rootView, id);
      if (btnRoomSave == null) {
        break missingId;
      }

      id = R.id.btnSaveDanmu;
      Button btnSaveDanmu = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveDanmu == null) {
        break missingId;
      }

      id = R.id.btnSaveRoom;
      Button btnSaveRoom = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveRoom == null) {
        break missingId;
      }

      id = R.id.btnVoice;
      Button btnVoice = ViewBindings.findChildViewById(rootView, id);
      if (btnVoice == null) {
        break missingId;
      }

      id = R.id.carEcom;
      LinearLayout carEcom = ViewBindings.findChildViewById(rootView, id);
      if (carEcom == null) {
        break missingId;
      }

      id = R.id.carGroupon;
      LinearLayout carGroupon = ViewBindings.findChildViewById(rootView, id);
      if (carGroupon == null) {
        break missingId;
      }

      id = R.id.carLead;
      LinearLayout carLead = ViewBindings.findChildViewById(rootView, id);
      if (carLead == null) {
        break missingId;
      }

      id = R.id.carMini;
      LinearLayout carMini = ViewBindings.findChildViewById(rootView, id);
      if (carMini == null) {
        break missingId;
      }

      // The EditText lookups only confirm that the fields exist; no text is read or checked, so
      // empty or default contents are left as the layout defines them.
      id = R.id.etDanmuKeywords;
      EditText etDanmuKeywords = ViewBindings.findChildViewById(rootView, id);
      if (etDanmuKeywords == null) {
        break missingId;
      }

      id = R.id.etDanmuSec;
      EditText etDanmuSec = ViewBindings.findChildViewById(rootView, id);
      if (etDanmuSec == null) {
        break missingId;
      }

      id = R.id.etRoom;
      EditText etRoom = ViewBindings.findChildViewById(rootView, id);
      if (etRoom == null) {
        break missingId;
      }

      id = R.id.etRoomName;
      EditText etRoomName = ViewBindings.findChildViewById(rootView, id);
      if (etRoomName == null) {
        break missingId;
      }

      id = R.id.etScriptRaw;
      EditText etScriptRaw = ViewBindings.findChildViewById(rootView, id);
      if (etScriptRaw == null) {
        break missingId;
      }

      id = R.id.etTopicN;
      EditText etTopicN = ViewBindings.findChildViewById(rootView, id);
      if (etTopicN == null) {
        break missingId;
      }

      // The five plat containers and the five st text views further down are separate lookups;
      // nothing here pairs them, so any link between a container and its label lies with the code
      // that uses these fields.
      id = R.id.platDouyin;
      LinearLayout platDouyin = ViewBindings.findChildViewById(rootView, id);
      if (platDouyin == null) {
        break missingId;
      }

      id = R.id.platKs;
      LinearLayout platKs = ViewBindings.findChildViewById(rootView, id);
      if (platKs == null) {
        break missingId;
      }

      id = R.id.platPdd;
      LinearLayout platPdd = ViewBindings.findChildViewById(rootView, id);
      if (platPdd == null) {
        break missingId;
      }

      id = R.id.platTb;
      LinearLayout platTb = ViewBindings.findChildViewById(rootView, id);
      if (platTb == null) {
        break missingId;
      }

      id = R.id.platWx;
      LinearLayout platWx = ViewBindings.findChildViewById(rootView, id);
      if (platWx == null) {
        break missingId;
      }

      id = R.id.rbEvery;
      RadioButton rbEvery = ViewBindings.findChildViewById(rootView, id);
      if (rbEvery == null) {
        break missingId;
      }

      id = R.id.rbInterval;
      RadioButton rbInterval = ViewBindings.findChildViewById(rootView, id);
      if (rbInterval == null) {
        break missingId;
      }

      id = R.id.rbModePara;
      RadioButton rbModePara = ViewBindings.findChildViewById(rootView, id);
      if (rbModePara == null) {
        break missingId;
      }

      id = R.id.rbModeSplit;
      RadioButton rbModeSplit = ViewBindings.findChildViewById(rootView, id);
      if (rbModeSplit == null) {
        break missingId;
      }

      // The RadioGroups are found after their RadioButtons. This ordering only decides which
      // missing ID gets reported; no relation between a group and its buttons is checked here.
      id = R.id.rgDanmuMode;
      RadioGroup rgDanmuMode = ViewBindings.findChildViewById(rootView, id);
      if (rgDanmuMode == null) {
        break missingId;
      }

      id = R.id.rgScriptMode;
      RadioGroup rgScriptMode = ViewBindings.findChildViewById(rootView, id);
      if (rgScriptMode == null) {
        break missingId;
      }

      id = R.id.stDouyin;
      TextView stDouyin = ViewBindings.findChildViewById(rootView, id);
      if (stDouyin == null) {
        break missingId;
      }

      id = R.id.stKs;
      TextView stKs = ViewBindings.findChildViewById(rootView, id);
      if (stKs == null) {
        break missingId;
      }

      id = R.id.stPdd;
      TextView stPdd = ViewBindings.findChildViewById(rootView, id);
      if (stPdd == null) {
        break missingId;
      }

      id = R.id.stTb;
      TextView stTb = ViewBindings.findChildViewById(rootView, id);
      if (stTb == null) {
        break missingId;
      }

      id = R.id.stWx;
      TextView stWx = ViewBindings.findChildViewById(rootView, id);
      if (stWx == null) {
        break missingId;
      }

      // Switch is the framework class, so each lookup accepts any Switch subclass under the ID. A
      // view of another class fails at the assignment, as with every other lookup.
      id = R.id.swDebug;
      Switch swDebug = ViewBindings.findChildViewById(rootView, id);
      if (swDebug == null) {
        break missingId;
      }

      id = R.id.swMicYield;
      Switch swMicYield = ViewBindings.findChildViewById(rootView, id);
      if (swMicYield == null) {
        break missingId;
      }

      id = R.id.swReadName;
      Switch swReadName = ViewBindings.findChildViewById(rootView, id);
      if (swReadName == null) {
        break missingId;
      }

      id = R.id.swTopic;
      Switch swTopic = ViewBindings.findChildViewById(rootView, id);
      if (swTopic == null) {
        break missingId;
      }

      id = R.id.tvAdvArrow;
      TextView tvAdvArrow = ViewBindings.findChildViewById(rootView, id);
      if (tvAdvArrow == null) {
        break missingId;
      }

      // Declared LinearLayout to match its field, so a TextView placed under this ID would fail
      // with ClassCastException at this line.
      id = R.id.tvAdvToggle;
      LinearLayout tvAdvToggle = ViewBindings.findChildViewById(rootView, id);
      if (tvAdvToggle == null) {
        break missingId;
      }

      id = R.id.tvCarrierTip;
      TextView tvCarrierTip = ViewBindings.findChildViewById(rootView, id);
      if (tvCarrierTip == null) {
        break missingId;
      }

      id = R.id.tvDebugDesc;
      TextView tvDebugDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvDebugDesc == null) {
        break missingId;
      }

      id = R.id.tvGenState;
      TextView tvGenState = ViewBindings.findChildViewById(rootView, id);
      if (tvGenState == null) {
        break missingId;
      }

      id = R.id.tvMicYieldDesc;
      TextView tvMicYieldDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvMicYieldDesc == null) {
        break missingId;
      }

      id = R.id.tvRoomBack;
      TextView tvRoomBack = ViewBindings.findChildViewById(rootView, id);
      if (tvRoomBack == null) {
        break missingId;
      }

      id = R.id.tvRoomStep;
      TextView tvRoomStep = ViewBindings.findChildViewById(rootView, id);
      if (tvRoomStep == null) {
        break missingId;
      }

      id = R.id.tvRoomTitle;
      TextView tvRoomTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvRoomTitle == null) {
        break missingId;
      }

      id = R.id.tvRoomVoice;
      TextView tvRoomVoice = ViewBindings.findChildViewById(rootView, id);
      if (tvRoomVoice == null) {
        break missingId;
      }

      id = R.id.tvScriptAdv;
      TextView tvScriptAdv = ViewBindings.findChildViewById(rootView, id);
      if (tvScriptAdv == null) {
        break missingId;
      }

      id = R.id.tvScriptCount;
      TextView tvScriptCount = ViewBindings.findChildViewById(rootView, id);
      if (tvScriptCount == null) {
        break missingId;
      }

      id = R.id.tvSlotChip;
      TextView tvSlotChip = ViewBindings.findChildViewById(rootView, id);
      if (tvSlotChip == null) {
        break missingId;
      }

      id = R.id.tvVoice;
      TextView tvVoice = ViewBindings.findChildViewById(rootView, id);
      if (tvVoice == null) {
        break missingId;
      }

      // This is the last lookup. Reaching the return below means all 56 child views were found
      // non-null.
      id = R.id.tvVoiceBadge;
      TextView tvVoiceBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvVoiceBadge == null) {
        break missingId;
      }

      // The cast of rootView happens only here, after every child check has passed. The argument
      // order mirrors the constructor parameters one for one and must be updated with them
      // whenever a view is added or removed.
      return new PageRoomBinding((LinearLayout) rootView, boxAdv, boxCarrier, btnClearRoom,
          btnGenScript, btnPickVoice, btnRoomBrowser, btnRoomSave, btnSaveDanmu, btnSaveRoom,
          btnVoice, carEcom, carGroupon, carLead, carMini, etDanmuKeywords, etDanmuSec, etRoom,
          etRoomName, etScriptRaw, etTopicN, platDouyin, platKs, platPdd, platTb, platWx, rbEvery,
          rbInterval, rbModePara, rbModeSplit, rgDanmuMode, rgScriptMode, stDouyin, stKs, stPdd,
          stTb, stWx, swDebug, swMicYield, swReadName, swTopic, tvAdvArrow, tvAdvToggle,
          tvCarrierTip, tvDebugDesc, tvGenState, tvMicYieldDesc, tvRoomBack, tvRoomStep,
          tvRoomTitle, tvRoomVoice, tvScriptAdv, tvScriptCount, tvSlotChip, tvVoice, tvVoiceBadge);
    }
    // The message uses the full resource name in package:type/entry form; a missing boxAdv gives
    // "Missing required view with ID: com.daldania.bozhu:id/boxAdv".
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as a NullPointerException even though nothing is dereferenced, so callers that want
    // to handle a mismatched layout must catch that type. Resolving the name works because id
    // always comes from this app's R.id constants, which exist in the root view's resources.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
