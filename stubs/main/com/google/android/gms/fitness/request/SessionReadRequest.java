// Stand-in for Google Fit (not rebuilt): a read of the sessions in a time interval.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataType;

import java.util.concurrent.TimeUnit;

public final class SessionReadRequest {
  public long startMillis;
  public long endMillis;

  public static class Builder {
    private final SessionReadRequest request = new SessionReadRequest();

    public Builder setTimeInterval(long start, long end, TimeUnit unit) {
      request.startMillis = unit.toMillis(start);
      request.endMillis = unit.toMillis(end);
      return this;
    }

    public Builder enableServerQueries() {
      return this;
    }

    public Builder readSessionsFromAllApps() {
      return this;
    }

    public Builder includeActivitySessions() {
      return this;
    }

    /**
     * Ignores dataType here, whereas Google Fit's builder adds it to the data types the read
     * returns.
     */
    public Builder read(DataType dataType) {
      return this;
    }

    public SessionReadRequest build() {
      return request;
    }
  }
}
