// Stand-in for Google Fit (not rebuilt): a stored reading of one data type over a time interval.
package com.google.android.gms.fitness.data;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class DataPoint {
  private final DataType dataType;
  private final Map<Field, Value> values;
  private final long startMillis;
  private final long endMillis;
  private final DataSource source;

  public DataPoint(DataType dataType, Map<Field, Value> values, long startMillis, long endMillis, DataSource source) {
    this.dataType = dataType;
    this.values = values;
    this.startMillis = startMillis;
    this.endMillis = endMillis;
    this.source = source;
  }

  public DataType getDataType() {
    return dataType;
  }

  /**
   * Unstored fields give null here; Google Fit returns an unset Value or throws.
   */
  public Value getValue(Field field) {
    return values.get(field);
  }

  public long getStartTime(TimeUnit unit) {
    return unit.convert(startMillis, TimeUnit.MILLISECONDS);
  }

  public long getEndTime(TimeUnit unit) {
    return unit.convert(endMillis, TimeUnit.MILLISECONDS);
  }

  public DataSource getOriginalDataSource() {
    return source;
  }
}
