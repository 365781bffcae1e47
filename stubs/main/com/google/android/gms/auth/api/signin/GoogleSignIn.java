// Stand-in for Google Play services sign-in (not rebuilt). requestPermissions starts the consent screen for result; only
// FitStandIn.consent, the host's or a test's own call, grants what it asks for.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.fitness.FitStandIn;
import com.google.android.gms.fitness.FitnessOptions;

import java.util.ArrayList;

public class GoogleSignIn {
  public static final String ACTION_CONSENT = "com.google.android.gms.auth.CONSENT";
  public static final String EXTRA_SCOPES = "scopes";

  public static GoogleSignInAccount getAccountForExtension(Context context, FitnessOptions options) {
    return new GoogleSignInAccount();
  }

  public static boolean hasPermissions(GoogleSignInAccount account, FitnessOptions options) {
    return account != null && account.getGrantedScopes().containsAll(options.scopes);
  }

  public static void requestPermissions(Activity activity, int requestCode, GoogleSignInAccount account, FitnessOptions options) {
    Intent consent = new Intent(ACTION_CONSENT);
    ArrayList<String> names = new ArrayList<>();
    options.scopes.forEach(scope -> names.add(scope.toString()));
    consent.putStringArrayListExtra(EXTRA_SCOPES, names);
    activity.startActivityForResult(consent, requestCode);
  }

  public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
    return new GoogleSignInClient();
  }
}
