/*
 * Binds the activity_main layout to typed fields for its log list and two buttons. Both inflate
 * overloads build the view tree and pass it to bind. bind looks up each child by id and builds the
 * binding, or throws NullPointerException naming the resource of the first id it cannot find. The
 * root view is held twice: as the private root that getRoot returns, and as the public field main.
 */
package com.ixdazo.camera_album.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixdazo.camera_album.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ListView logListView;

  @NonNull
  public final ConstraintLayout main;

  @NonNull
  public final Button otgButton;

  @NonNull
  public final Button sonyButton;

  private ActivityMainBinding(@NonNull ConstraintLayout rootView, @NonNull ListView logListView,
      @NonNull ConstraintLayout main, @NonNull Button otgButton, @NonNull Button sonyButton) {
    this.rootView = rootView;
    this.logListView = logListView;
    this.main = main;
    this.otgButton = otgButton;
    this.sonyButton = sonyButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching, so the root gets no layout params from a
    // parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is always inflated unattached; when attachToParent is true the root is added by
    // hand afterwards, so parent must then be non-null.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id, reported if that view is missing
    int id;
    // Each break leaves this block with id still holding the lookup that failed, which the code
    // after the block turns into a resource name for the error message.
    missingId: {
      id = R.id.logListView;
      ListView logListView = ViewBindings.findChildViewById(rootView, id);
      if (logListView == null) {
        break missingId;
      }

      // The root itself is cast, so bind only accepts a ConstraintLayout root; any other view type
      // throws ClassCastException here.
      ConstraintLayout main = (ConstraintLayout) rootView;

      id = R.id.otgButton;
      Button otgButton = ViewBindings.findChildViewById(rootView, id);
      if (otgButton == null) {
        break missingId;
      }

      id = R.id.sonyButton;
      Button sonyButton = ViewBindings.findChildViewById(rootView, id);
      if (sonyButton == null) {
        break missingId;
      }

      return new ActivityMainBinding((ConstraintLayout) rootView, logListView, main, otgButton,
          sonyButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
