package com.torteria.daijia.shadows;

import android.location.Address;
import android.location.Geocoder;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric's ShadowGeocoder keeps the canned answer per Geocoder instance (and is final), so
 * it cannot serve app code that does `new Geocoder(ctx)` itself. This replacement shadow keeps one
 * static answer for every instance. Use with @Config(shadows = ShadowStaticGeocoder.class).
 */
@Implements(Geocoder.class)
public class ShadowStaticGeocoder {
  private static List<Address> fromLocation = new ArrayList<>();
  private static IOException error;

  public static void setFromLocation(List<Address> list) { fromLocation = list; }
  public static void setError(IOException e) { error = e; }

  @Implementation
  protected static boolean isPresent() { return true; }

  @Implementation
  protected List<Address> getFromLocation(double latitude, double longitude, int maxResults)
      throws IOException {
    if (error != null) throw error;
    return new ArrayList<>(fromLocation.subList(0, Math.min(maxResults, fromLocation.size())));
  }

  /** Not called automatically for a custom shadow: call it from @Before. */
  public static void reset() {
    fromLocation = new ArrayList<>();
    error = null;
  }
}
