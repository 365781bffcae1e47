// Stand-in for Google Play services' Tasks (served only as an AAR): a failure listener.
package com.google.android.gms.tasks;

public interface OnFailureListener {
  void onFailure(Exception e);
}
