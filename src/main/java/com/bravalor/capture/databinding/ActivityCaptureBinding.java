/*
 * Holds the capture screen's views under a FrameLayout root: a camera PreviewView, a PlanView,
 * four TextViews and four Buttons, each exposed as a final field. Callers get an instance through
 * either inflate overload, or by passing an already inflated root to bind; all three paths end in
 * bind. bind resolves the ten ids in a fixed order and constructs the binding only if every one is
 * found. Otherwise it throws a NullPointerException carrying the resource name of the first absent
 * id.
 */
package com.bravalor.capture.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravalor.capture.R;
import com.bravalor.capture.ui.PlanView;

public final class ActivityCaptureBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button extraButton;

  @NonNull
  public final TextView hintText;

  @NonNull
  public final TextView instructionText;

  @NonNull
  public final TextView metricsText;

  @NonNull
  public final PlanView planView;

  @NonNull
  public final PreviewView previewView;

  @NonNull
  public final TextView progressText;

  @NonNull
  public final Button reviewButton;

  @NonNull
  public final Button shutterButton;

  @NonNull
  public final Button skipButton;

  private ActivityCaptureBinding(@NonNull FrameLayout rootView, @NonNull Button extraButton,
      @NonNull TextView hintText, @NonNull TextView instructionText, @NonNull TextView metricsText,
      @NonNull PlanView planView, @NonNull PreviewView previewView,
      @NonNull TextView progressText, @NonNull Button reviewButton, @NonNull Button shutterButton,
      @NonNull Button skipButton) {
    this.rootView = rootView;
    this.extraButton = extraButton;
    this.hintText = hintText;
    this.instructionText = instructionText;
    this.metricsText = metricsText;
    this.planView = planView;
    this.previewView = previewView;
    this.progressText = progressText;
    this.reviewButton = reviewButton;
    this.shutterButton = shutterButton;
    this.skipButton = skipButton;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCaptureBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCaptureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so that layout params are computed from it. The false flag keeps
    // the inflater from attaching the view, and the manual addView below does that instead, so
    // attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_capture, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCaptureBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      // Each id is stored before its lookup, so a break leaves id pointing at the view that was
      // not found. The order of these checks decides which name the error reports when several are
      // absent: a layout lacking both hintText and skipButton reports hintText.
      id = R.id.extraButton;
      Button extraButton = ViewBindings.findChildViewById(rootView, id);
      if (extraButton == null) {
        break missingId;
      }

      id = R.id.hintText;
      TextView hintText = ViewBindings.findChildViewById(rootView, id);
      if (hintText == null) {
        break missingId;
      }

      id = R.id.instructionText;
      TextView instructionText = ViewBindings.findChildViewById(rootView, id);
      if (instructionText == null) {
        break missingId;
      }

      id = R.id.metricsText;
      TextView metricsText = ViewBindings.findChildViewById(rootView, id);
      if (metricsText == null) {
        break missingId;
      }

      id = R.id.planView;
      PlanView planView = ViewBindings.findChildViewById(rootView, id);
      if (planView == null) {
        break missingId;
      }

      id = R.id.previewView;
      PreviewView previewView = ViewBindings.findChildViewById(rootView, id);
      if (previewView == null) {
        break missingId;
      }

      id = R.id.progressText;
      TextView progressText = ViewBindings.findChildViewById(rootView, id);
      if (progressText == null) {
        break missingId;
      }

      id = R.id.reviewButton;
      Button reviewButton = ViewBindings.findChildViewById(rootView, id);
      if (reviewButton == null) {
        break missingId;
      }

      id = R.id.shutterButton;
      Button shutterButton = ViewBindings.findChildViewById(rootView, id);
      if (shutterButton == null) {
        break missingId;
      }

      id = R.id.skipButton;
      Button skipButton = ViewBindings.findChildViewById(rootView, id);
      if (skipButton == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a FrameLayout. Any other root type fails here with a
      // ClassCastException rather than with the missing-view error.
      return new ActivityCaptureBinding((FrameLayout) rootView, extraButton, hintText,
          instructionText, metricsText, planView, previewView, progressText, reviewButton,
          shutterButton, skipButton);
    }
    // getResourceName turns the numeric id into its full package:type/entry name, so the exception
    // message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
