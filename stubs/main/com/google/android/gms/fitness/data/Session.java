// Stand-in for Google Fit (not rebuilt): a stored activity session.
package com.google.android.gms.fitness.data;

import java.util.concurrent.TimeUnit;

/**
 * Unlike Google Fit, no name, identifier or activity is kept.
 */
public final class Session {
  private final long startMillis;
  private final long endMillis;
  private final String appPackageName;

  public Session(long startMillis, long endMillis, String appPackageName) {
    this.startMillis = startMillis;
    this.endMillis = endMillis;
    this.appPackageName = appPackageName;
  }

  public long getStartTime(TimeUnit unit) {
    return unit.convert(startMillis, TimeUnit.MILLISECONDS);
  }

  public long getEndTime(TimeUnit unit) {
    return unit.convert(endMillis, TimeUnit.MILLISECONDS);
  }

  public String getAppPackageName() {
    return appPackageName;
  }
}
