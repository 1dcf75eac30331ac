/*
 * Binds the item_log layout, whose root is itself the single TextView. No child lookup is done,
 * and the root and the text field refer to the same view.
 */
package com.example.voiceagent.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.example.voiceagent.R;

public final class ItemLogBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView tvLogItem;

  private ItemLogBinding(@NonNull TextView rootView, @NonNull TextView tvLogItem) {
    this.rootView = rootView;
    this.tvLogItem = tvLogItem;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemLogBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_log, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLogBinding bind(@NonNull View rootView) {
    // A null root is rejected up front with an exception whose message names the argument.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root is cast rather than searched, so a root that is not a TextView throws a
    // ClassCastException. Both fields end up holding this same object.
    TextView tvLogItem = (TextView) rootView;

    return new ItemLogBinding((TextView) rootView, tvLogItem);
  }
}
