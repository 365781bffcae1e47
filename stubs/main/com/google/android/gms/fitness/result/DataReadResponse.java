// Stand-in for Google Fit (not rebuilt): the data points a read found.
package com.google.android.gms.fitness.result;

import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.List;

public final class DataReadResponse {
  private final List<DataPoint> points;

  public DataReadResponse(List<DataPoint> points) {
    this.points = points;
  }

  public DataSet getDataSet(DataType dataType) {
    List<DataPoint> ofType = new ArrayList<>();
    for (DataPoint point : points) {
      if (point.getDataType() == dataType) {
        ofType.add(point);
      }
    }
    return new DataSet(ofType);
  }
}
