package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import galvilio.weight.WeightPlugin;
import googlefit.plugin.GoogleFitPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.HostMessenger;
import io.flutter.plugin.common.MethodCall;

/**
 * The Flutter host's part: attaches WeightPlugin and GoogleFitPlugin with the application context
 * and an activity, forwards the activity's results to the registered listener, sends method calls
 * and keeps (and, given a stream, prints) every reply and every call the plugins make back.
 */
public class FlutterHost implements HostMessenger.Listener {
  public static final String WEIGHT = "galvilio_weight";
  public static final String HEALTH = "mf_health";

  public final WeightPlugin weightPlugin = new WeightPlugin();
  public final GoogleFitPlugin fitPlugin = new GoogleFitPlugin();
  public final List<MethodCall> pluginCalls = new ArrayList<>();
  private final HostMessenger messenger = new HostMessenger(this);
  private final FlutterPlugin.FlutterPluginBinding engine;
  private final ActivityPluginBinding activityBinding;
  private final PrintStream out;

  public FlutterHost(Activity activity, PrintStream out) {
    this.out = out;
    engine = new FlutterPlugin.FlutterPluginBinding(activity.getApplicationContext(), messenger);
    activityBinding = new ActivityPluginBinding(activity);
    weightPlugin.onAttachedToEngine(engine);
    fitPlugin.onAttachedToEngine(engine);
    weightPlugin.onAttachedToActivity(activityBinding);
    fitPlugin.onAttachedToActivity(activityBinding);
  }

  /** Sends a call and lets the main looper run what is due. */
  public HostMessenger.Reply call(String channel, String method, Object arguments) {
    HostMessenger.Reply reply = messenger.send(channel, method, arguments);
    idle();
    print("-> " + channel + " " + method + (arguments == null ? "" : " " + arguments) + " : " + reply);
    return reply;
  }

  /** The activity's result, as Android hands it to the Flutter activity. */
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    activityBinding.onActivityResult(requestCode, resultCode, data);
    idle();
  }

  public void detach() {
    weightPlugin.onDetachedFromEngine(engine);
    fitPlugin.onDetachedFromEngine(engine);
    idle();
  }

  @Override
  public void onPluginCall(String channel, MethodCall call) {
    pluginCalls.add(call);
    print("<- " + channel + " " + call.method + " " + call.arguments);
  }

  /** The arguments of each call the plugins made back with this method name, in order. */
  public List<Object> argumentsOf(String method) {
    List<Object> arguments = new ArrayList<>();
    for (MethodCall call : pluginCalls) {
      if (call.method.equals(method)) {
        arguments.add(call.arguments);
      }
    }
    return arguments;
  }

  public void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void print(String line) {
    if (out != null) {
      out.println(line);
    }
  }
}
