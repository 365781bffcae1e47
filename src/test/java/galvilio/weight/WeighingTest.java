package galvilio.weight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.StandInScale.pkg;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import example.FlutterHost;
import standin.StandInScale;

@RunWith(RobolectricTestRunner.class)
public class WeighingTest {
  static final String MAC = "AA:BB:CC:DD:EE:01";
  FlutterHost host;
  BluetoothAdapter adapter;

  @Before
  public void setUp() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    shadowOf(adapter).setEnabled(true);
    host = new FlutterHost(activity, System.out);
    host.call(FlutterHost.WEIGHT, "initSdk", null);
  }

  @After
  public void tearDown() {
    host.detach();
  }

  @SuppressWarnings("unchecked")
  List<Map<String, Object>> weights() {
    return (List<Map<String, Object>>) (List<?>) host.argumentsOf("receivedWeightData");
  }

  @Test
  public void connectedScaleWeighsThroughPointInfoImpedanceAndScaleResults() {
    StandInScale scale = new StandInScale(adapter, MAC, "Scale", 2, 0, 1, 1, BluetoothGattCharacteristic.PROPERTY_WRITE);
    host.call(FlutterHost.WEIGHT, "connectDevice", MAC);
    scale.advertise(null);
    host.idle();
    assertTrue(scale.isConnected());
    System.out.println(scale.written());
    scale.send(pkg(0x07, "state", 1, "weight", 7000, "temp", 0.0, "has_temperature", 0));
    host.idle();
    System.out.println(scale.written());
    scale.send(pkg(0x05, "point_src", 2, "point_kg", 1, "point_lb", 1, "point_st", 1));
    scale.send(pkg(0x07, "state", 1, "weight", 7000, "temp", 0.0, "has_temperature", 0));
    scale.send(pkg(0x07, "state", 2, "weight", 7236, "temp", 0.0, "has_temperature", 0));
    scale.send(pkg(0xCB, "type", 0xFD, "data", pkg(0, "state", 1, "unit", 0, "adc", 500.0)));
    host.idle();
    List<Map<String, Object>> weights = weights();
    System.out.println(weights);
  }
}
