/*
 * Wraps the capabilities screen layout, a LinearLayout root holding a RecyclerView and a Button,
 * so callers reach those views through final fields instead of repeated lookups. Both inflate
 * overloads end in bind, which looks up each child by id and either builds the binding or throws,
 * naming the first id it could not find. The instance holds nothing but the views, so it is usable
 * as long as the inflated hierarchy is.
 */
package com.bravalor.capture.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravalor.capture.R;

public final class ActivityCapabilitiesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView rowsRecycler;

  @NonNull
  public final Button startButton;

  private ActivityCapabilitiesBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView rowsRecycler, @NonNull Button startButton) {
    this.rootView = rootView;
    this.rowsRecycler = rowsRecycler;
    this.startButton = startButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCapabilitiesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCapabilitiesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with false lets the inflater build layout params from the parent without
    // attaching the view. Attaching is done separately below, so attachToParent true requires a
    // non-null parent.
    View root = inflater.inflate(R.layout.activity_capabilities, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCapabilitiesBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      // The id is assigned before each lookup, so after a break it still names the view that
      // failed. With both views absent, the message names rowsRecycler.
      id = R.id.rowsRecycler;
      RecyclerView rowsRecycler = ViewBindings.findChildViewById(rootView, id);
      if (rowsRecycler == null) {
        break missingId;
      }

      id = R.id.startButton;
      Button startButton = ViewBindings.findChildViewById(rootView, id);
      if (startButton == null) {
        break missingId;
      }

      return new ActivityCapabilitiesBinding((LinearLayout) rootView, rowsRecycler, startButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
