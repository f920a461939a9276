/*
 * Maps the review grid item layout onto final fields: a LinearLayout holding a caption, a status
 * line, a thumbnail ImageView and a retake Button. inflate builds the item, attaches it to a
 * parent only when asked, and passes it to bind. bind walks the four ids in a fixed order and
 * returns a binding only when each one is found. Otherwise it throws with the resource name of the
 * first missing id.
 */
package com.bravalor.capture.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravalor.capture.R;

public final class ItemReviewFrameBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView captionText;

  @NonNull
  public final Button retakeButton;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final ImageView thumbnail;

  private ItemReviewFrameBinding(@NonNull LinearLayout rootView, @NonNull TextView captionText,
      @NonNull Button retakeButton, @NonNull TextView statusText, @NonNull ImageView thumbnail) {
    this.rootView = rootView;
    this.captionText = captionText;
    this.retakeButton = retakeButton;
    this.statusText = statusText;
    this.thumbnail = thumbnail;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemReviewFrameBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemReviewFrameBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets the parent only for layout params and never attaches the view itself. The
    // addView below does the attaching and therefore requires a non-null parent when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.item_review_frame, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemReviewFrameBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      // Because id is reassigned before each lookup, the value left in it after a break is exactly
      // the one that failed. For example, a missing statusText leaves id equal to R.id.statusText
      // even if thumbnail is also absent.
      id = R.id.captionText;
      TextView captionText = ViewBindings.findChildViewById(rootView, id);
      if (captionText == null) {
        break missingId;
      }

      id = R.id.retakeButton;
      Button retakeButton = ViewBindings.findChildViewById(rootView, id);
      if (retakeButton == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.thumbnail;
      ImageView thumbnail = ViewBindings.findChildViewById(rootView, id);
      if (thumbnail == null) {
        break missingId;
      }

      return new ItemReviewFrameBinding((LinearLayout) rootView, captionText, retakeButton,
          statusText, thumbnail);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
