// Stand-in for Google Play services sign-in (not rebuilt): signing out drops every grant.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.fitness.FitStandIn;
import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
  public Task<Void> signOut() {
    FitStandIn.granted.clear();
    return Task.forResult(null);
  }
}
