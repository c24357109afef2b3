package com.torteria.daijia.shadows;

import android.app.Activity;
import android.app.ActivityGroup;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityGroup;

/**
 * Robolectric's ShadowActivityGroup.getCurrentActivity() returns a field set only by
 * setCurrentActivity(); answer from the real LocalActivityManager instead.
 */
@SuppressWarnings("deprecation")
@Implements(ActivityGroup.class)
public class ShadowActivityGroupReal extends ShadowActivityGroup {
  @RealObject private ActivityGroup realGroup;

  @Implementation
  @Override
  protected Activity getCurrentActivity() {
    Activity a = super.getCurrentActivity();
    return a != null ? a : realGroup.getLocalActivityManager().getCurrentActivity();
  }
}
