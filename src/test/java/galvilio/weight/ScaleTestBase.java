/*
 * Shared setup for the plugin tests. Each test gets a Robolectric activity with its Bluetooth
 * adapter switched on, a FlutterHost that attaches the plugins, and a list of the messages
 * WeightPlugin logs. The helpers send method calls on the weight channel, read back the calls the
 * plugin made on the host, and build and connect scale objects.
 */
package galvilio.weight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import example.FlutterHost;
import io.flutter.plugin.common.HostMessenger;
import standin.StandInScale;

/** A Flutter host with both plugins attached, Bluetooth on, and WeightPlugin's log lines kept. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScaleTestBase {
  static final String MAC = "C8:47:8C:00:00:01";
  Activity activity;
  BluetoothAdapter adapter;
  FlutterHost host;
  /**
   * Filled by logHandler; tests match connection states and callback names against it.
   */
  final List<String> log = new ArrayList<>();
  /**
   * Logger.getLogger returns the same logger for a name in every test, so the handler is added in
   * setUpHost and removed in tearDownHost.
   */
  private final Logger logger = Logger.getLogger(WeightPlugin.class.getName());
  private final Handler logHandler = new Handler() {
    @Override
    public void publish(LogRecord record) {
      log.add(record.getMessage());
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
  };

  @Before
  public void setUpHost() {
    // The handler is added before the host is built, so lines logged while the plugins attach are
    // kept.
    logger.addHandler(logHandler);
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    // Bluetooth is on before FlutterHost is made, so the plugins start with an enabled adapter.
    shadowOf(adapter).setEnabled(true);
    host = new FlutterHost(activity, null);
  }

  @After
  public void tearDownHost() {
    // Removing the handler keeps this test's list from filling during later tests that share the
    // logger.
    host.detach();
    logger.removeHandler(logHandler);
  }

  HostMessenger.Reply call(String method, Object arguments) {
    return host.call(FlutterHost.WEIGHT, method, arguments);
  }

  /** The exception codes WeightPlugin reported, in order. */
  List<Object> exceptions() {
    List<Object> codes = new ArrayList<>();
    for (Object error : host.argumentsOf("exception")) {
      codes.add(((Map<?, ?>) error).get("code"));
    }
    return codes;
  }

  @SuppressWarnings("unchecked")
  List<Map<String, Object>> weights() {
    // The host keeps plain objects; the cast through List<?> retypes the same list.
    return (List<Map<String, Object>>) (List<?>) host.argumentsOf("receivedWeightData");
  }

  Map<String, Object> lastWeight() {
    List<Map<String, Object>> weights = weights();
    // Throws IndexOutOfBoundsException when no weight has been reported.
    return weights.get(weights.size() - 1);
  }

  /** A scale of the given communication type and protocol family, fat-scale type. */
  StandInScale scale(String mac, int communicationType, int family, int writeProperty) {
    // The name ends in the MAC's last two characters, so MAC gives Scale 01.
    return new StandInScale(adapter, mac, "Scale " + mac.substring(mac.length() - 2), 2, 0, communicationType, family, writeProperty);
  }

  /** initSdk, connectDevice, and the scale's advertisement that starts its worker. */
  void connect(StandInScale scale, String mac) {
    call("initSdk", null);
    call("connectDevice", mac);
    // Advertising after connectDevice lets the plugin find the scale it is waiting for; idle then
    // runs the queued connection work.
    scale.advertise(null);
    host.idle();
  }
}
