// Stand-in for Google Play services' Tasks (served only as an AAR): an operation that has finished with a result or an
// exception. As with Google's, listeners run on the main thread, posted to its looper.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<T> {
  private final T result;
  private final Exception exception;

  private Task(T result, Exception exception) {
    this.result = result;
    this.exception = exception;
  }

  public static <T> Task<T> forResult(T result) {
    return new Task<>(result, null);
  }

  public static <T> Task<T> forException(Exception exception) {
    return new Task<>(null, exception);
  }

  public Task<T> addOnSuccessListener(final OnSuccessListener<? super T> listener) {
    if (exception == null) {
      new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(result));
    }
    return this;
  }

  public Task<T> addOnFailureListener(final OnFailureListener listener) {
    if (exception != null) {
      new Handler(Looper.getMainLooper()).post(() -> listener.onFailure(exception));
    }
    return this;
  }
}
