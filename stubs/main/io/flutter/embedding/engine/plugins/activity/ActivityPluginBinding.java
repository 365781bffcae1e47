// Stand-in for Flutter's embedding (no registry here serves it): the activity a plugin is attached
// to. The host forwards the activity's results to the registered listeners with onActivityResult.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import io.flutter.plugin.common.PluginRegistry;

public class ActivityPluginBinding {
  private final Activity activity;
  private final List<PluginRegistry.ActivityResultListener> listeners = new ArrayList<>();

  public ActivityPluginBinding(Activity activity) {
    this.activity = activity;
  }

  public Activity getActivity() {
    return activity;
  }

  public void addActivityResultListener(PluginRegistry.ActivityResultListener listener) {
    listeners.add(listener);
  }

  public void removeActivityResultListener(PluginRegistry.ActivityResultListener listener) {
    listeners.remove(listener);
  }

  /** The host's part: hands an activity result to each listener until one takes it. */
  public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    for (PluginRegistry.ActivityResultListener listener : new ArrayList<>(listeners)) {
      if (listener.onActivityResult(requestCode, resultCode, data)) {
        return true;
      }
    }
    return false;
  }
}
