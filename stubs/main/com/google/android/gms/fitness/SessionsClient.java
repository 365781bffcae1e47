// Stand-in for Google Fit (not rebuilt): reads the stored sessions that lie within the time interval.
package com.google.android.gms.fitness;

import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.SessionReadRequest;
import com.google.android.gms.fitness.result.SessionReadResponse;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SessionsClient {
  public Task<SessionReadResponse> readSession(SessionReadRequest request) {
    List<Session> found = new ArrayList<>();
    // Every app's sessions can match here, unlike Google Fit, which by default returns only the
    // calling app's.
    for (Session session : FitStandIn.sessions) {
      if (session.getStartTime(TimeUnit.MILLISECONDS) >= request.startMillis
          && session.getEndTime(TimeUnit.MILLISECONDS) <= request.endMillis) {
        found.add(session);
      }
    }
    return Task.forResult(new SessionReadResponse(found));
  }
}
