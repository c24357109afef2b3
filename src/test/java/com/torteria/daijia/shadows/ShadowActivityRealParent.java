package com.torteria.daijia.shadows;

import android.app.Activity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's ShadowActivity.getParent() returns its own field (set only by
 * ShadowActivity.setParent), so a child started by LocalActivityManager sees null even though
 * Activity.attach() stored the group in Activity.mParent. Fall back to the real field.
 */
@Implements(Activity.class)
public class ShadowActivityRealParent extends ShadowActivity {
  @RealObject private Activity realActivity;

  @Implementation
  @Override
  protected Activity getParent() {
    Activity p = super.getParent();
    return p != null ? p : ReflectionHelpers.getField(realActivity, "mParent");
  }
}
