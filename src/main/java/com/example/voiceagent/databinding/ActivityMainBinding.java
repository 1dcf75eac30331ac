/*
 * Gives typed access to the views of the activity_main layout. Callers either inflate the layout
 * through an inflate overload, which ends in bind, or pass an already inflated root straight to
 * bind. bind looks up ten child views by id in a fixed order. It builds the object only once all
 * ten are found, and otherwise throws an exception naming the first view that is absent. Every
 * field is final and points into the same view tree that getRoot returns.
 */
package com.example.voiceagent.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.voiceagent.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * This is the top of the inflated tree. bind casts the view it receives to LinearLayout, so a
   * root of any other type fails there with a ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnAddTile;

  @NonNull
  public final Button btnBattery;

  @NonNull
  public final Button btnCopyLog;

  @NonNull
  public final Button btnPauseLog;

  @NonNull
  public final Button btnSetAssist;

  @NonNull
  public final Button btnSettings;

  @NonNull
  public final CheckBox cbUseFreeClip;

  @NonNull
  public final RecyclerView rvLog;

  @NonNull
  public final TextView tvDiag;

  @NonNull
  public final TextView tvWsStatus;

  /**
   * The constructor is private, so bind is the only way to create an instance; the constructor
   * just stores references and checks nothing itself.
   */
  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull Button btnAddTile,
      @NonNull Button btnBattery, @NonNull Button btnCopyLog, @NonNull Button btnPauseLog,
      @NonNull Button btnSetAssist, @NonNull Button btnSettings, @NonNull CheckBox cbUseFreeClip,
      @NonNull RecyclerView rvLog, @NonNull TextView tvDiag, @NonNull TextView tvWsStatus) {
    this.rootView = rootView;
    this.btnAddTile = btnAddTile;
    this.btnBattery = btnBattery;
    this.btnCopyLog = btnCopyLog;
    this.btnPauseLog = btnPauseLog;
    this.btnSetAssist = btnSetAssist;
    this.btnSettings = btnSettings;
    this.cbUseFreeClip = cbUseFreeClip;
    this.rvLog = rvLog;
    this.tvDiag = tvDiag;
    this.tvWsStatus = tvWsStatus;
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
    // The inflater is always told not to attach, and attaching is done by hand below. That means
    // parent must be non-null whenever attachToParent is true, or addView throws.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores its id in id before searching, so a break leaves id holding the id that was
    // not found. For example, if btnCopyLog is absent, the first two lookups pass, id becomes
    // R.id.btnCopyLog, the search returns null, and the code after the block reports that name.
    missingId: {
      id = R.id.btnAddTile;
      Button btnAddTile = ViewBindings.findChildViewById(rootView, id);
      if (btnAddTile == null) {
        break missingId;
      }

      id = R.id.btnBattery;
      Button btnBattery = ViewBindings.findChildViewById(rootView, id);
      if (btnBattery == null) {
        break missingId;
      }

      id = R.id.btnCopyLog;
      Button btnCopyLog = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyLog == null) {
        break missingId;
      }

      id = R.id.btnPauseLog;
      Button btnPauseLog = ViewBindings.findChildViewById(rootView, id);
      if (btnPauseLog == null) {
        break missingId;
      }

      id = R.id.btnSetAssist;
      Button btnSetAssist = ViewBindings.findChildViewById(rootView, id);
      if (btnSetAssist == null) {
        break missingId;
      }

      id = R.id.btnSettings;
      Button btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      id = R.id.cbUseFreeClip;
      CheckBox cbUseFreeClip = ViewBindings.findChildViewById(rootView, id);
      if (cbUseFreeClip == null) {
        break missingId;
      }

      id = R.id.rvLog;
      RecyclerView rvLog = ViewBindings.findChildViewById(rootView, id);
      if (rvLog == null) {
        break missingId;
      }

      id = R.id.tvDiag;
      TextView tvDiag = ViewBindings.findChildViewById(rootView, id);
      if (tvDiag == null) {
        break missingId;
      }

      id = R.id.tvWsStatus;
      TextView tvWsStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvWsStatus == null) {
        break missingId;
      }

      // This is reached only when all ten lookups returned a view, which is what lets every field
      // be declared non-null.
      return new ActivityMainBinding((LinearLayout) rootView, btnAddTile, btnBattery, btnCopyLog,
          btnPauseLog, btnSetAssist, btnSettings, cbUseFreeClip, rvLog, tvDiag, tvWsStatus);
    }
    // getResourceName turns the numeric id into its resource name for the message. Only the first
    // absent view in lookup order is reported, even when several are missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
