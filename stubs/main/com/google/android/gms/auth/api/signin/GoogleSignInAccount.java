// Stand-in for Google Play services sign-in (not rebuilt): the one signed-in account, with the scopes granted so far.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.FitStandIn;

import java.util.HashSet;
import java.util.Set;

public class GoogleSignInAccount {
  public Set<Scope> getGrantedScopes() {
    return new HashSet<>(FitStandIn.granted);
  }
}
