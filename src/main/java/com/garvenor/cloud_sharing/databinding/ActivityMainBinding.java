package com.garvenor.cloud_sharing.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.garvenor.cloud_sharing.R;

/**
 * A {@link ViewBinding} class for the {@link R.layout#activity_main}
 * layout file. This class provides access to the root view of the layout.
 */
public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @SuppressWarnings("unused")
  private ActivityMainBinding(
      @NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates an instance of the layout ID {@link R.layout#activity_main} from the specified {@code inflater}
   * and returns an instance of {@link ActivityMainBinding}.
   *
   * @param inflater The layout inflater to use.
   * @return A new instance of {@link ActivityMainBinding}.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes from the XML are not applied.
    return inflate(inflater, null, false);
  }

  /**
   * Inflates an instance of the layout ID {@link R.layout#activity_main} from the specified {@code inflater}
   * and {@code parent} and returns an instance of {@link ActivityMainBinding}.
   *
   * @param inflater The layout inflater to use.
   * @param parent The parent view in which the new view hierarchy will be added to. This parameter
   *               is optional.
   * @param attachToParent Whether the inflated hierarchy should be attached to the {@code parent}
   *                       parameter. If {@code false}, {@code parent} is only used to calculate
   *                       the LayoutParams when this binding inflates the layout.
   * @return A new instance of {@link ActivityMainBinding}.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
      // Always inflates with attachToParent false so the returned view is the layout root; passing
      // true would make inflate return the parent instead, and bind would then cast the wrong
      // view.
      View view = inflater.inflate(R.layout.activity_main, parent, false);
      if (attachToParent) {
          // The parent must be non-null when attachToParent is true, or this throws a
          // NullPointerException.
          parent.addView(view);
      }
      return bind(view);
  }

  /**
   * Binds the root {@link View} of a layout hierarchy to an instance of {@link ActivityMainBinding}.
   *
   * @param rootView The root {@code View} to bind to.
   * @return A new instance of {@link ActivityMainBinding}.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Annotations are not enforced at runtime, so a null root is rejected here explicitly.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    // Throws ClassCastException if the root view is not a LinearLayout.
    return new ActivityMainBinding((LinearLayout) rootView);
  }
}
