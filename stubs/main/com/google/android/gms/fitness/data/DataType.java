// Stand-in for Google Fit (not rebuilt): a data type by name.
package com.google.android.gms.fitness.data;

/**
 * These carry only a name; Google Fit's DataType also lists its fields.
 */
public final class DataType {
  public static final DataType TYPE_STEP_COUNT_DELTA = new DataType("com.google.step_count.delta");
  public static final DataType TYPE_CALORIES_EXPENDED = new DataType("com.google.calories.expended");
  public static final DataType TYPE_HEART_RATE_BPM = new DataType("com.google.heart_rate.bpm");
  public static final DataType TYPE_ACTIVITY_SEGMENT = new DataType("com.google.activity.segment");
  public static final DataType TYPE_SLEEP_SEGMENT = new DataType("com.google.sleep.segment");

  private final String name;

  DataType(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
