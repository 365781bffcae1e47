// Stand-in for Google Play services sign-in (not rebuilt): sign-in options.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.fitness.FitnessOptions;

public class GoogleSignInOptions {
  public static class Builder {
    public Builder addExtension(FitnessOptions options) {
      return this;
    }

    public GoogleSignInOptions build() {
      return new GoogleSignInOptions();
    }
  }
}
