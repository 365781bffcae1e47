// Stand-in for Google Fit (not rebuilt): a field's value in its format.
package com.google.android.gms.fitness.data;

public final class Value {
  private final int format;
  private final Object value;

  public Value(int format, Object value) {
    this.format = format;
    this.value = value;
  }

  public int getFormat() {
    return format;
  }

  public int asInt() {
    return ((Number) value).intValue();
  }

  public float asFloat() {
    return ((Number) value).floatValue();
  }

  public String asString() {
    return String.valueOf(value);
  }
}
