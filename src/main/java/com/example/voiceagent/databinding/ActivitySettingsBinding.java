/*
 * Gives typed access to the views of the activity_settings layout: three buttons, seven text
 * fields, a spinner, a switch and a diagnostic text view. Callers reach bind either through an
 * inflate overload or by passing an existing root. bind finds all thirteen children by id, in the
 * same order as the fields, before it constructs anything. If any view is absent, no binding is
 * created and an exception names that view. The resulting fields are final references into the
 * single tree that getRoot returns.
 */
package com.example.voiceagent.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.voiceagent.R;

public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * bind casts its argument to ScrollView, so binding a tree whose root is some other view type
   * throws a ClassCastException before any field is set.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnSaveAll;

  @NonNull
  public final Button btnTestTts;

  @NonNull
  public final Button btnTtsSettings;

  @NonNull
  public final EditText etApiUrl;

  @NonNull
  public final EditText etAsrAppId;

  @NonNull
  public final EditText etAsrToken;

  @NonNull
  public final EditText etAuthHeaderName;

  @NonNull
  public final EditText etAuthHeaderValue;

  @NonNull
  public final EditText etConnectMsg;

  @NonNull
  public final EditText etWsUrl;

  @NonNull
  public final Spinner spTtsEngine;

  @NonNull
  public final Switch swSpeakReply;

  @NonNull
  public final TextView tvTtsDiag;

  /**
   * The constructor is private, so instances come only from bind. The constructor assigns the
   * thirteen references without checking them, and relies on bind having found each one.
   */
  private ActivitySettingsBinding(@NonNull ScrollView rootView, @NonNull Button btnSaveAll,
      @NonNull Button btnTestTts, @NonNull Button btnTtsSettings, @NonNull EditText etApiUrl,
      @NonNull EditText etAsrAppId, @NonNull EditText etAsrToken, @NonNull EditText etAuthHeaderName,
      @NonNull EditText etAuthHeaderValue, @NonNull EditText etConnectMsg, @NonNull EditText etWsUrl,
      @NonNull Spinner spTtsEngine, @NonNull Switch swSpeakReply, @NonNull TextView tvTtsDiag) {
    this.rootView = rootView;
    this.btnSaveAll = btnSaveAll;
    this.btnTestTts = btnTestTts;
    this.btnTtsSettings = btnTtsSettings;
    this.etApiUrl = etApiUrl;
    this.etAsrAppId = etAsrAppId;
    this.etAsrToken = etAsrToken;
    this.etAuthHeaderName = etAuthHeaderName;
    this.etAuthHeaderValue = etAuthHeaderValue;
    this.etConnectMsg = etConnectMsg;
    this.etWsUrl = etWsUrl;
    this.spTtsEngine = spTtsEngine;
    this.swSpeakReply = swSpeakReply;
    this.tvTtsDiag = tvTtsDiag;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and no attaching, the returned root stands alone and gets no layout
    // parameters from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is never left to the inflater; it happens only through the addView call below. A
    // true attachToParent with a null parent therefore throws there.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Every lookup first writes its id into id, then breaks out of this labelled block on a null
    // result. This skips the return and leaves id pointing at the absent view. For example, if
    // etAuthHeaderName is missing, the six earlier lookups succeed, id is set to
    // R.id.etAuthHeaderName, and the message after the block names that resource.
    missingId: {
      id = R.id.btnSaveAll;
      Button btnSaveAll = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveAll == null) {
        break missingId;
      }

      id = R.id.btnTestTts;
      Button btnTestTts = ViewBindings.findChildViewById(rootView, id);
      if (btnTestTts == null) {
        break missingId;
      }

      id = R.id.btnTtsSettings;
      Button btnTtsSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnTtsSettings == null) {
        break missingId;
      }

      id = R.id.etApiUrl;
      EditText etApiUrl = ViewBindings.findChildViewById(rootView, id);
      if (etApiUrl == null) {
        break missingId;
      }

      id = R.id.etAsrAppId;
      EditText etAsrAppId = ViewBindings.findChildViewById(rootView, id);
      if (etAsrAppId == null) {
        break missingId;
      }

      id = R.id.etAsrToken;
      EditText etAsrToken = ViewBindings.findChildViewById(rootView, id);
      if (etAsrToken == null) {
        break missingId;
      }

      id = R.id.etAuthHeaderName;
      EditText etAuthHeaderName = ViewBindings.findChildViewById(rootView, id);
      if (etAuthHeaderName == null) {
        break missingId;
      }

      id = R.id.etAuthHeaderValue;
      EditText etAuthHeaderValue = ViewBindings.findChildViewById(rootView, id);
      if (etAuthHeaderValue == null) {
        break missingId;
      }

      id = R.id.etConnectMsg;
      EditText etConnectMsg = ViewBindings.findChildViewById(rootView, id);
      if (etConnectMsg == null) {
        break missingId;
      }

      id = R.id.etWsUrl;
      EditText etWsUrl = ViewBindings.findChildViewById(rootView, id);
      if (etWsUrl == null) {
        break missingId;
      }

      id = R.id.spTtsEngine;
      Spinner spTtsEngine = ViewBindings.findChildViewById(rootView, id);
      if (spTtsEngine == null) {
        break missingId;
      }

      // The lookup is typed as android.widget.Switch, so the layout must supply that class, or a
      // subclass of it, under this id.
      id = R.id.swSpeakReply;
      Switch swSpeakReply = ViewBindings.findChildViewById(rootView, id);
      if (swSpeakReply == null) {
        break missingId;
      }

      id = R.id.tvTtsDiag;
      TextView tvTtsDiag = ViewBindings.findChildViewById(rootView, id);
      if (tvTtsDiag == null) {
        break missingId;
      }

      // This line runs only after all thirteen lookups returned non-null, so every non-null field
      // annotation holds for the new instance.
      return new ActivitySettingsBinding((ScrollView) rootView, btnSaveAll, btnTestTts,
          btnTtsSettings, etApiUrl, etAsrAppId, etAsrToken, etAuthHeaderName, etAuthHeaderValue,
          etConnectMsg, etWsUrl, spTtsEngine, swSpeakReply, tvTtsDiag);
    }
    // The numeric id is mapped back to its resource name for the exception text. Only the first
    // missing view in lookup order is named.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
