// Stand-in for Google Fit (not rebuilt): reads the stored data points of the requested types that lie within the time range.
package com.google.android.gms.fitness;

import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class HistoryClient {
  public Task<DataReadResponse> readData(DataReadRequest request) {
    List<DataPoint> found = new ArrayList<>();
    for (DataPoint point : FitStandIn.points) {
      if (request.dataTypes.contains(point.getDataType())
          && point.getStartTime(TimeUnit.MILLISECONDS) >= request.startMillis
          && point.getEndTime(TimeUnit.MILLISECONDS) <= request.endMillis) {
        found.add(point);
      }
    }
    return Task.forResult(new DataReadResponse(found));
  }
}
