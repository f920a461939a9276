// Stand-in for ARCore's availability check (com.google.ar:core is not served here). It answers as
// a phone without ARCore does, unless the run sets another availability.
package com.google.ar.core;

import android.content.Context;

public final class ArCoreApk {
  public enum Availability {
    UNKNOWN_CHECKING(false),
    UNSUPPORTED_DEVICE_NOT_CAPABLE(false),
    SUPPORTED_INSTALLED(true);

    private final boolean supported;

    Availability(boolean supported) {
      this.supported = supported;
    }

    public boolean isSupported() {
      return supported;
    }
  }

  private static final ArCoreApk INSTANCE = new ArCoreApk();
  private static volatile Availability availability = Availability.UNSUPPORTED_DEVICE_NOT_CAPABLE;

  public static ArCoreApk getInstance() {
    return INSTANCE;
  }

  /** What this device answers from now on. */
  public static void setAvailability(Availability answer) {
    availability = answer;
  }

  public Availability checkAvailability(Context context) {
    return availability;
  }
}
