/*
 * Drives one scripted session against both plugins: Bluetooth and location are switched on through
 * Robolectric shadows, FlutterHost attaches the plugins, and then galvilio_weight goes through
 * init, scan, connect, a weighing and teardown. After that, mf_health goes through authorization,
 * reads and revocation. Each host.call idles the main looper after sending, so posted work runs
 * before the reply is printed. The explicit idle calls cover work that scale traffic posts between
 * calls.
 */
package example;

import static org.robolectric.Shadows.shadowOf;
import static standin.StandInScale.pkg;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.google.android.gms.fitness.FitStandIn;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.flutter.plugin.common.HostMessenger;
import standin.StandInScale;

/**
 * The start: plays the Flutter app against both plugins, with Robolectric as Android, the
 * stand-in scale as the Bluetooth device and the Google stand-in as sign-in and Fit. Every reply
 * and every call the plugins make back is printed ("->" a call and its reply, "<-" a call back).
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
  @Test
  public void run() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    BluetoothAdapter adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    // The adapter must report enabled, because ICDeviceManager.updateScan asks for a BLE scanner
    // only while adapter.isEnabled() is true; without this no scan result would ever arrive.
    shadowOf(adapter).setEnabled(true);
    shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
    FlutterHost host = new FlutterHost(activity, System.out);
    String w = FlutterHost.WEIGHT;

    System.out.println("== galvilio_weight");
    host.call(w, "initSdk", null);
    host.call(w, "initBluetooth", null);
    host.call(w, "isBluetoothEnabled", null);
    host.call(w, "isLocationEnabled", null);
    host.call(w, "openSettingRoot", null);
    host.call(w, "openHealthcare", null);

    // Two scales with distinct MACs: only the first is connected later, and the second appears
    // only in scan results.
    StandInScale scale = new StandInScale(adapter, "C8:47:8C:00:00:01", "Body Scale", 2, 0, 1, 1,
        BluetoothGattCharacteristic.PROPERTY_WRITE);
    StandInScale broadcastScale = new StandInScale(adapter, "C8:47:8C:00:00:02", "Broadcast Scale", 2, 0, 2, 3, 0);
    host.call(w, "scanDevice", null);
    scale.advertise(null);
    broadcastScale.advertise(null);
    // ICDeviceManager posts each scan result to its main-looper handler, so the advertisements
    // reach the plugin only when the looper idles here.
    host.idle();
    host.call(w, "stopScan", null);

    Map<String, Object> user = new HashMap<>();
    user.put("height", 175);
    user.put("age", 35);
    user.put("sex", "M");
    host.call(w, "setUserInfo", user);
    host.call(w, "connectDevice", "C8:47:8C:00:00:01");
    // ICDeviceManager gives an added device a worker only when its scan sees that MAC, so the
    // scale advertises again after the connect call.
    scale.advertise(null);
    host.idle();
    // Printed to show what the app wrote to the scale once connected.
    System.out.println("scale was written: " + scale.written());

    System.out.println("== a weighing: point info, live and stable weights, impedance");
    // The keys follow ICBleProtocol's layout for each type: 0x07 carries state, weight, temp and
    // has_temperature, and 0xCB nests state, unit and adc under data. The same weight is sent with
    // state 1 and then state 2.
    scale.send(pkg(0x05, "point_src", 2, "point_kg", 1, "point_lb", 1, "point_st", 1));
    scale.send(pkg(0x07, "state", 1, "weight", 6850, "temp", 0.0, "has_temperature", 0));
    scale.send(pkg(0x07, "state", 1, "weight", 7420, "temp", 0.0, "has_temperature", 0));
    scale.send(pkg(0x07, "state", 2, "weight", 7420, "temp", 0.0, "has_temperature", 0));
    scale.send(pkg(0xCB, "type", 0xFD, "data", pkg(0, "state", 1, "unit", 0, "adc", 480.0)));
    // Runs the work the notifications above posted to the main looper.
    host.idle();

    host.call(w, "disconnectDevice", null);
    // Shows how the plugin answers a method it has no case for; the same check is made for
    // mf_health further down.
    host.call(w, "unknownMethod", null);
    host.call(w, "deInitSdk", null);

    System.out.println("== mf_health");
    String h = FlutterHost.HEALTH;
    host.call(h, "hasPermissions", null);
    // The reply is kept before the consent screen returns and printed after the activity result,
    // to show when it was answered.
    HostMessenger.Reply authorization = host.call(h, "requestAuthorization", null);
    // The shadow records the intent the plugin started for a result; FitStandIn.consent then acts
    // on it.
    Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
    FitStandIn.consent(consent);
    host.onActivityResult(2222, Activity.RESULT_OK, null);
    System.out.println("requestAuthorization answered after the consent screen: " + authorization);
    host.call(h, "hasPermissions", null);

    // Offsets are in milliseconds: the steps span 1 h to 30 min ago, the session 2 h to 1.5 h ago,
    // and the query range covers the last 24 h (86,400,000 ms).
    long now = System.currentTimeMillis();
    FitStandIn.insert(DataType.TYPE_STEP_COUNT_DELTA, now - 3_600_000, now - 1_800_000, "com.example.pedometer", Field.FIELD_STEPS, 4200);
    FitStandIn.insertSession(now - 7_200_000, now - 5_400_000, "com.example.running");
    Map<String, Object> range = new HashMap<>();
    range.put("startTime", now - 86_400_000L);
    range.put("endTime", now);
    range.put("dataTypeKey", "STEPS");
    host.call(h, "getData", range);
    range.put("dataTypeKey", "WORKOUT");
    host.call(h, "getData", range);
    range.put("dataTypeKey", "UNKNOWN");
    host.call(h, "getData", range);
    host.call(h, "revokePermissions", null);
    // Called a second time to show the answer once permissions are already revoked.
    host.call(h, "revokePermissions", null);
    host.call(h, "unknownMethod", null);
    // Detaches both plugins from the engine and idles so that any work they post runs.
    host.detach();
  }
}
