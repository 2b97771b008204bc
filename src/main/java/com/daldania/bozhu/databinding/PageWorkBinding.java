/*
 * Binds the page_work layout to typed view references. inflate builds the view tree from
 * R.layout.page_work and passes its root to bind, which looks up seventeen child views by id in a
 * fixed order. bind then wraps them in an immutable holder whose fields are set once in the
 * private constructor. Callers can also call bind directly on a view tree they already inflated.
 * The root must be a LinearLayout, and every listed id must be present, or bind throws.
 */
package com.daldania.bozhu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.daldania.bozhu.R;

/**
 * View binding for page_work.
 * It accesses views defined with ID attributes in the layout file.
 */
public final class PageWorkBinding implements ViewBinding {
    /**
     * Kept private and exposed only through getRoot; it is the same view passed to bind, cast to
     * LinearLayout there.
     */
    @NonNull
    private final LinearLayout rootView;

    /**
     * The only child typed as a LinearLayout; if the view found under this id is another type, the
     * assignment in bind throws ClassCastException.
     */
    @NonNull
    public final LinearLayout boxRooms;

    @NonNull
    public final TextView btnNewRoom;

    /**
     * The only Button here; btnNewRoom and btnPerm are typed as plain TextView, so only
     * Button-specific calls differ.
     */
    @NonNull
    public final Button btnOpen;

    @NonNull
    public final TextView btnPerm;

    @NonNull
    public final TextView tvInfo;

    @NonNull
    public final TextView tvInnerRec;

    @NonNull
    public final TextView tvOpenHint;

    @NonNull
    public final TextView tvPerm;

    @NonNull
    public final TextView tvPermBrief;

    @NonNull
    public final TextView tvRoomCount;

    @NonNull
    public final TextView tvRoomsEmpty;

    @NonNull
    public final TextView tvSlotExpire;

    @NonNull
    public final TextView tvSlotName;

    @NonNull
    public final TextView tvSlotNo;

    @NonNull
    public final TextView tvSlotState;

    @NonNull
    public final TextView tvSlotTotal;

    @NonNull
    public final TextView tvUiDanmu;

    private PageWorkBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout boxRooms,
            @NonNull TextView btnNewRoom, @NonNull Button btnOpen, @NonNull TextView btnPerm,
            @NonNull TextView tvInfo, @NonNull TextView tvInnerRec, @NonNull TextView tvOpenHint,
            @NonNull TextView tvPerm, @NonNull TextView tvPermBrief, @NonNull TextView tvRoomCount,
            @NonNull TextView tvRoomsEmpty, @NonNull TextView tvSlotExpire,
            @NonNull TextView tvSlotName, @NonNull TextView tvSlotNo, @NonNull TextView tvSlotState,
            @NonNull TextView tvSlotTotal, @NonNull TextView tvUiDanmu) {
        this.rootView = rootView;
        this.boxRooms = boxRooms;
        this.btnNewRoom = btnNewRoom;
        this.btnOpen = btnOpen;
        this.btnPerm = btnPerm;
        this.tvInfo = tvInfo;
        this.tvInnerRec = tvInnerRec;
        this.tvOpenHint = tvOpenHint;
        this.tvPerm = tvPerm;
        this.tvPermBrief = tvPermBrief;
        this.tvRoomCount = tvRoomCount;
        this.tvRoomsEmpty = tvRoomsEmpty;
        this.tvSlotExpire = tvSlotExpire;
        this.tvSlotName = tvSlotName;
        this.tvSlotNo = tvSlotNo;
        this.tvSlotState = tvSlotState;
        this.tvSlotTotal = tvSlotTotal;
        this.tvUiDanmu = tvUiDanmu;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        // Returns the view handed to bind, not a parent, even when inflate attached it to one.
        return rootView;
    }

    @NonNull
    public static PageWorkBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the layout root gets no LayoutParams from a container, so the caller
        // must supply them when adding the root somewhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static PageWorkBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflates with attach set to false even when attachToParent is true, because inflating
        // with attach true would return the parent rather than the layout root, and bind needs the
        // root; passing parent still lets the root's layout parameters be built.
        View root = inflater.inflate(R.layout.page_work, parent, false);
        if (attachToParent) {
            // Despite the @Nullable parameter, attachToParent true with a null parent throws
            // NullPointerException here.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static PageWorkBinding bind(@NonNull View rootView) {
        // The first missing view breaks out with its id for the error message.
        int id;
        // Each success path returns from inside this block, so execution only reaches the code
        // after it through a break, with id still holding the failed lookup; for example, if
        // tvPerm is absent, boxRooms through tvOpenHint succeed, id becomes R.id.tvPerm, and the
        // message names that resource.
        missingId: {
            id = R.id.boxRooms;
            // ViewBindings.findChildViewById searches the children of rootView rather than
            // rootView itself, so the root's own id is never matched here.
            LinearLayout boxRooms = ViewBindings.findChildViewById(rootView, id);
            if (boxRooms == null) {
                break missingId;
            }

            id = R.id.btnNewRoom;
            TextView btnNewRoom = ViewBindings.findChildViewById(rootView, id);
            if (btnNewRoom == null) {
                break missingId;
            }

            id = R.id.btnOpen;
            Button btnOpen = ViewBindings.findChildViewById(rootView, id);
            if (btnOpen == null) {
                break missingId;
            }

            id = R.id.btnPerm;
            TextView btnPerm = ViewBindings.findChildViewById(rootView, id);
            if (btnPerm == null) {
                break missingId;
            }

            id = R.id.tvInfo;
            TextView tvInfo = ViewBindings.findChildViewById(rootView, id);
            if (tvInfo == null) {
                break missingId;
            }

            id = R.id.tvInnerRec;
            TextView tvInnerRec = ViewBindings.findChildViewById(rootView, id);
            if (tvInnerRec == null) {
                break missingId;
            }

            id = R.id.tvOpenHint;
            TextView tvOpenHint = ViewBindings.findChildViewById(rootView, id);
            if (tvOpenHint == null) {
                break missingId;
            }

            id = R.id.tvPerm;
            TextView tvPerm = ViewBindings.findChildViewById(rootView, id);
            if (tvPerm == null) {
                break missingId;
            }

            id = R.id.tvPermBrief;
            TextView tvPermBrief = ViewBindings.findChildViewById(rootView, id);
            if (tvPermBrief == null) {
                break missingId;
            }

            id = R.id.tvRoomCount;
            TextView tvRoomCount = ViewBindings.findChildViewById(rootView, id);
            if (tvRoomCount == null) {
                break missingId;
            }

            id = R.id.tvRoomsEmpty;
            TextView tvRoomsEmpty = ViewBindings.findChildViewById(rootView, id);
            if (tvRoomsEmpty == null) {
                break missingId;
            }

            id = R.id.tvSlotExpire;
            TextView tvSlotExpire = ViewBindings.findChildViewById(rootView, id);
            if (tvSlotExpire == null) {
                break missingId;
            }

            id = R.id.tvSlotName;
            TextView tvSlotName = ViewBindings.findChildViewById(rootView, id);
            if (tvSlotName == null) {
                break missingId;
            }

            id = R.id.tvSlotNo;
            TextView tvSlotNo = ViewBindings.findChildViewById(rootView, id);
            if (tvSlotNo == null) {
                break missingId;
            }

            id = R.id.tvSlotState;
            TextView tvSlotState = ViewBindings.findChildViewById(rootView, id);
            if (tvSlotState == null) {
                break missingId;
            }

            id = R.id.tvSlotTotal;
            TextView tvSlotTotal = ViewBindings.findChildViewById(rootView, id);
            if (tvSlotTotal == null) {
                break missingId;
            }

            id = R.id.tvUiDanmu;
            TextView tvUiDanmu = ViewBindings.findChildViewById(rootView, id);
            if (tvUiDanmu == null) {
                break missingId;
            }

            // The cast runs only after all lookups succeed, so a root that is not a LinearLayout
            // fails with ClassCastException rather than a missing-view error.
            return new PageWorkBinding((LinearLayout) rootView, boxRooms, btnNewRoom, btnOpen,
                    btnPerm, tvInfo, tvInnerRec, tvOpenHint, tvPerm, tvPermBrief, tvRoomCount,
                    tvRoomsEmpty, tvSlotExpire, tvSlotName, tvSlotNo, tvSlotState, tvSlotTotal,
                    tvUiDanmu);
        }
        // getResourceName returns the full package:type/entry name, which makes the message
        // identify the exact layout id rather than a bare integer.
        String missingId = rootView.getResources().getResourceName(id);
        // Throwing here, instead of returning null, means callers never receive a partly filled
        // binding.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
