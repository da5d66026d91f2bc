/*
 * Stand-in for React Native's ReactActivityDelegate: gives the activity an empty root view where
 * the JavaScript app would render its components.
 */
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class ReactActivityDelegate {
  private final Activity activity;
  private final String mainComponentName;
  private ViewGroup rootView;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mainComponentName;
  }

  public ViewGroup getRootView() {
    return rootView;
  }

  public void onCreate(Bundle savedInstanceState) {
    rootView = new FrameLayout(activity);
    activity.setContentView(rootView);
  }
}
