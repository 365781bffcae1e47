// Stand-in for Google Fit (not rebuilt): where a data point came from.
package com.google.android.gms.fitness.data;

public final class DataSource {
  private final String appPackageName;

  public DataSource(String appPackageName) {
    this.appPackageName = appPackageName;
  }

  public String getAppPackageName() {
    return appPackageName;
  }
}
