// Stand-in for Google Play services' Tasks (served only as an AAR): a success listener.
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
  void onSuccess(T result);
}
