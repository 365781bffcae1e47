// Stand-in for Google Play services (sign-in is not rebuilt): status codes.
package com.google.android.gms.common.api;

public class CommonStatusCodes {
  public static final int SIGN_IN_REQUIRED = 4;
}
