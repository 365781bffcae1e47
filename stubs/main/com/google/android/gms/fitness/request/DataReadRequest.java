// Stand-in for Google Fit (not rebuilt): a read of data points of some types in a time range.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class DataReadRequest {
  public final List<DataType> dataTypes = new ArrayList<>();
  public long startMillis;
  public long endMillis;

  public static class Builder {
    private final DataReadRequest request = new DataReadRequest();

    public Builder read(DataType dataType) {
      request.dataTypes.add(dataType);
      return this;
    }

    public Builder enableServerQueries() {
      return this;
    }

    public Builder setTimeRange(long start, long end, TimeUnit unit) {
      request.startMillis = unit.toMillis(start);
      request.endMillis = unit.toMillis(end);
      return this;
    }

    public DataReadRequest build() {
      return request;
    }
  }
}
