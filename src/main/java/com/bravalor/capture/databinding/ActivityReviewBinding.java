/*
 * Binds the review screen layout, a LinearLayout root with a finish Button, a RecyclerView grid
 * and a summary TextView, to final fields. inflate produces the view hierarchy and hands it to
 * bind. bind checks the three ids in turn and returns a binding only when all are present,
 * throwing otherwise with the name of the first missing one.
 */
package com.bravalor.capture.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravalor.capture.R;

public final class ActivityReviewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button finishButton;

  @NonNull
  public final RecyclerView gridRecycler;

  @NonNull
  public final TextView summaryText;

  private ActivityReviewBinding(@NonNull LinearLayout rootView, @NonNull Button finishButton,
      @NonNull RecyclerView gridRecycler, @NonNull TextView summaryText) {
    this.rootView = rootView;
    this.finishButton = finishButton;
    this.gridRecycler = gridRecycler;
    this.summaryText = summaryText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityReviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityReviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not forwarded to the inflater; addView handles attachment instead, so bind
    // always receives the layout's own root. That call needs a non-null parent whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.activity_review, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityReviewBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      // finishButton is checked first, so if it and any later view are both absent, the error
      // names finishButton.
      id = R.id.finishButton;
      Button finishButton = ViewBindings.findChildViewById(rootView, id);
      if (finishButton == null) {
        break missingId;
      }

      id = R.id.gridRecycler;
      RecyclerView gridRecycler = ViewBindings.findChildViewById(rootView, id);
      if (gridRecycler == null) {
        break missingId;
      }

      id = R.id.summaryText;
      TextView summaryText = ViewBindings.findChildViewById(rootView, id);
      if (summaryText == null) {
        break missingId;
      }

      // If the root is not a LinearLayout, this cast throws a ClassCastException even though every
      // child was found.
      return new ActivityReviewBinding((LinearLayout) rootView, finishButton, gridRecycler,
          summaryText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
