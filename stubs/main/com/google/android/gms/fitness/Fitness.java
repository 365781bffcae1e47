// Stand-in for Google Fit (not rebuilt): the clients for the signed-in account.
package com.google.android.gms.fitness;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class Fitness {
  public static HistoryClient getHistoryClient(Context context, GoogleSignInAccount account) {
    return new HistoryClient();
  }

  public static SessionsClient getSessionsClient(Context context, GoogleSignInAccount account) {
    return new SessionsClient();
  }

  public static ConfigClient getConfigClient(Context context, GoogleSignInAccount account) {
    return new ConfigClient();
  }
}
