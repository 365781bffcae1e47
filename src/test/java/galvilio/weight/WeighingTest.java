/*
 * Runs whole weighings through WeightPlugin on scales of protocol families 1, 2 and 3, both
 * connected and by advertisement. Each test connects first, then feeds packages built by the
 * helpers, runs queued work with host.idle, and checks the weights and body composition the plugin
 * reports.
 */
package galvilio.weight;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.StandInScale.pkg;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import standin.StandInScale;

/** Job W9: a weighing through WeightPlugin on each of the three workers. */
public class WeighingTest extends ScaleTestBase {
  /**
   * A live weight in grams under the given package type, with its divisions and the temperature
   * flag off.
   */
  static Map<String, Object> live(int type, int grams, int unit) {
    return pkg(type, "weight_g", grams, "precision", 1, "kg_scale_division", 1, "lb_scale_division", 1,
        "unit", unit, "has_temperature", 0, "temperature", 0.0);
  }

  /**
   * A weight record. For the 0xAD packages used here, state 0 is unstable and state 1 is stable.
   */
  static Map<String, Object> weight(int type, int state, int grams, int unit) {
    return pkg(type, "state", state, "unit", unit, "weight_g", grams, "precision_kg", 1, "precision_lb", 1,
        "kg_scale_division", 1, "lb_scale_division", 1, "dianji", 0, "supportZx", 1, "supportPh", 0,
        "supportHr", 0, "has_temperature", 0);
  }

  /**
   * Left and right weights in grams; built with type 0, it also serves as the nested center map of
   * a history record.
   */
  static Map<String, Object> balance(int type, int leftGrams, int rightGrams) {
    return pkg(type, "weight_g_l", leftGrams, "weight_g_r", rightGrams, "precision", 1,
        "kg_scale_division", 1, "lb_scale_division", 1);
  }

  /**
   * Always type 0xA9 at 36.5 degrees; grams may be 0 when no weight has been taken yet.
   */
  static Map<String, Object> temperature(int grams) {
    return pkg(0xA9, "weight_g", grams, "precision", 1, "kg_scale_division", 1, "lb_scale_division", 1,
        "unit", 0, "temperature", 36.5);
  }

  /**
   * A family 1 weight, where state 1 is unstable and 2 is stable. Its value takes its decimal
   * places from a 0x05 package, so 7000 at point_src 2 is 70.0.
   */
  static Map<String, Object> raw(int state, int weight) {
    return pkg(0x07, "state", state, "weight", weight, "temp", 0.0, "has_temperature", 0);
  }

  static List<Object> types(List<Map<String, Object>> commands) {
    List<Object> types = new ArrayList<>();
    for (Map<String, Object> command : commands) {
      types.add(command.get("package_type"));
    }
    return types;
  }

  void assertComposition(Map<String, Object> result, double weight) {
    assertEquals(true, result.get("isStabilized"));
    assertEquals(weight, (double) result.get("weight"), 0.001);
    // These tests set no user info, so BMI is checked against a 1.7 m height: 72.4 / 2.89 = 25.05.
    assertEquals(weight / (1.7 * 1.7), (double) result.get("bmi"), 0.05);
    // Body fat and BMR are only bounded below, because their exact values come from the equations.
    assertTrue((double) result.get("bodyFatPercentage") > 5);
    assertTrue((int) result.get("bmr") > 1000);
  }

  @Test
  public void scaleWokerWeighsWithPointInfoImpedanceScaleResultsAndBalance() {
    StandInScale scale = scale(MAC, 1, 1, PROPERTY_WRITE);
    connect(scale, MAC);
    assertTrue(log.contains("ICDeviceConnectState:ICDeviceConnectStateConnected"));
    // Connecting writes these three setup commands, in this order, before any weight.
    assertEquals(Arrays.asList(0x82, 0x83, 0x84), types(scale.written()));

    scale.send(raw(1, 7000));
    host.idle();
    // A raw weight sent before any 0x05 package is not reported; the worker writes 0x85 as its
    // fourth command.
    assertTrue(weights().isEmpty());
    assertEquals(0x85, types(scale.written()).get(3));

    scale.send(pkg(0x05, "point_src", 2, "point_kg", 1, "point_lb", 1, "point_st", 1));
    scale.send(raw(1, 7000));
    scale.send(raw(2, 7236));
    host.idle();
    // The first report is the unstable 70.0. The stable 7236 is 72.36 kg at two places, which the
    // composition check below takes as 72.4.
    assertEquals(false, weights().get(0).get("isStabilized"));
    assertEquals(70.0, weights().get(0).get("weight"));
    // An impedance package of type 0xFD with adc 500 gives the stable weight its body composition.
    scale.send(pkg(0xCB, "type", 0xFD, "data", pkg(0, "state", 1, "unit", 0, "adc", 500.0)));
    host.idle();
    assertComposition(lastWeight(), 72.4);

    // After 0x10 the scale computes, and its 0x01 result comes as a held 20-byte frame and its
    // continuation.
    scale.send(pkg(0x10));
    scale.send(raw(1, 6000));
    scale.send(raw(2, 6000));
    scale.send(pkg(0xCB, "type", 0xFD, "data", pkg(0, "state", 1, "unit", 0, "adc", 520.0)));
    scale.send(pkg(0x01, "adc", 520.0, "bmi", 20.8, "fatRate", 21.5, "subcutaneousFat", 18.0, "visceralFat", 6.0,
        "muscle", 70.1, "bmr", 1450.0, "boneMass", 2.9, "moisture", 55.2, "physicalAge", 33, "proteinRate", 17.3));
    host.idle();
    // The last report carries the values from the 0x01 package: fat rate 21.5, BMR 1450.0 as the
    // int 1450, and physicalAge 33 as bodyAge 33.0.
    assertEquals(true, lastWeight().get("isStabilized"));
    assertEquals(21.5, lastWeight().get("bodyFatPercentage"));
    assertEquals(1450, lastWeight().get("bmr"));
    assertEquals(33.0, lastWeight().get("bodyAge"));

    // Two balance packages of different types each produce one onReceiveWeightCenterData log line.
    scale.send(balance(0xC0, 29000, 31000));
    scale.send(balance(0xC4, 29500, 30500));
    host.idle();
    assertEquals(2, log.stream().filter("onReceiveWeightCenterData"::equals).count());
  }

  @Test
  public void scaleWokerTakesALiveWeightWithTemperatureAsTheFirstFrame() {
    StandInScale scale = scale(MAC, 1, 1, PROPERTY_WRITE);
    connect(scale, MAC);
    // A temperature package is enough for an unstable weight: 70000 g is 70.0 kg.
    scale.send(temperature(70000));
    host.idle();
    assertEquals(false, lastWeight().get("isStabilized"));
    assertEquals(70.0, lastWeight().get("weight"));
  }

  @Test
  public void newWorkerWeighsOverTheConnectionWithTemperatureImpedanceBalanceHistoryAndUnit() {
    StandInScale scale = scale(MAC, 1, 2, PROPERTY_WRITE);
    connect(scale, MAC);
    assertTrue(log.contains("ICDeviceConnectState:ICDeviceConnectStateConnected"));
    // This family is set up with two commands instead of three.
    assertEquals(Arrays.asList(0x84, 0x86), types(scale.written()));

    // A temperature may come before any weight.
    scale.send(temperature(0));
    scale.send(weight(0xAD, 0, 70000, 0));
    scale.send(weight(0xAD, 1, 72400, 0));
    scale.send(temperature(72400));
    // Here the impedance comes in a 0xA6 package with adc and adc1, not in 0xCB.
    scale.send(pkg(0xA6, "unit", 0, "bfaType", 0, "hr", 0, "adc", 500.0, "adc1", 500.0));
    host.idle();
    // The zero-gram temperature added no report, since the first entry is the 70.0 from the
    // unstable 0xAD.
    assertEquals(70.0, weights().get(0).get("weight"));
    assertEquals(false, weights().get(0).get("isStabilized"));
    assertComposition(lastWeight(), 72.4);

    // The balance, the history record with its own nested center, and the weight whose unit
    // becomes 1 each produce their own log line.
    scale.send(balance(0xA4, 36000, 36400));
    Map<String, Object> history = weight(0xA8, 0, 71000, 0);
    history.put("time", 1_700_000_000);
    history.put("bfaType", 0);
    history.put("hr", 0);
    history.put("adc", 480.0);
    history.put("center", balance(0, 35000, 36000));
    scale.send(history);
    scale.send(weight(0xAD, 0, 70000, 1));
    host.idle();
    assertTrue(log.contains("onReceiveWeightCenterData"));
    assertTrue(log.contains("onReceiveWeightHistoryData"));
    assertTrue(log.contains("onReceiveWeightUnitChanged"));
  }

  @Test
  public void newWorkerComputesTheBodyCompositionFromAConvertedHighImpedance() {
    StandInScale scale = scale(MAC, 1, 2, PROPERTY_WRITE);
    connect(scale, MAC);
    // 4290 at 72.5 kg converts to (4290 - 1000 - 290) / 6 = 500.
    List<Map<String, Object>> results = new ArrayList<>();
    // Each round repeats the same weighing, so the two results differ only in the adc sent.
    for (double adc : new double[] {500.0, 4290.0}) {
      scale.send(weight(0xAD, 0, 70000, 0));
      scale.send(weight(0xAD, 1, 72500, 0));
      scale.send(pkg(0xA6, "unit", 0, "bfaType", 0, "hr", 0, "adc", adc, "adc1", adc));
      host.idle();
      results.add(lastWeight());
    }
    assertComposition(results.get(1), 72.5);
    // Whole-map equality shows that the converted 4290 gives exactly the composition of 500.
    assertEquals(results.get(0), results.get(1));
  }

  @Test
  public void newWorkerInBroadcastModeWeighsFromAdvertisements() {
    StandInScale scale = scale(MAC, 2, 2, 0);
    connect(scale, MAC);
    // Communication type 2 never opens a connection, yet the plugin still logs the device as
    // connected.
    assertFalse(scale.isConnected());
    assertTrue(log.contains("ICDeviceConnectState:ICDeviceConnectStateConnected"));

    scale.advertise(weight(0xAD, 0, 65000, 0));
    scale.advertise(weight(0xAD, 1, 66000, 0));
    host.idle();
    // In this mode a stable advertisement on its own still reports an unstable weight.
    assertEquals(false, lastWeight().get("isStabilized"));
    // The stable report comes from a timer. Advancing the main looper by 5 s runs it, and the BMI
    // then matches 66 kg.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    assertEquals(true, lastWeight().get("isStabilized"));
    assertEquals(66.0 / (1.7 * 1.7), (double) lastWeight().get("bmi"), 0.05);
  }

  @Test
  public void broadcastWokerWeighsFromAdvertisementsAndAdvertisesTheUserUnitBack() {
    // Family 3 with communication type 2, and 2 as the fifth constructor argument where scale()
    // passes 0.
    StandInScale scale = new StandInScale(adapter, MAC, "Broadcast", 2, 2, 2, 3, 0);
    connect(scale, MAC);
    assertTrue(log.contains("ICDeviceConnectState:ICDeviceConnectStateConnected"));

    scale.advertise(live(0xAE, 70000, 0));
    // 0xAE gives the first, unstable report; 0xAA followed by the 0xAB impedance gives the stable
    // 72.4 result.
    scale.advertise(live(0xAA, 72400, 0));
    scale.advertise(pkg(0xAB, "type", 0xFD, "data", pkg(0, "state", 1, "unit", 0, "adc", 500.0)));
    host.idle();
    assertEquals(false, weights().get(0).get("isStabilized"));
    assertComposition(lastWeight(), 72.4);

    scale.advertise(live(0xAE, 60000, 0));
    scale.advertise(live(0xAA, 61000, 0));
    // Impedance may also come in a 0xA6 package, and the result then carries a positive bodyScore.
    scale.advertise(pkg(0xA6, "unit", 0, "bfaType", 0, "hr", 70, "adc", 520.0, "adc1", 520.0));
    host.idle();
    assertComposition(lastWeight(), 61.0);
    assertTrue((double) lastWeight().get("bodyScore") > 0);

    // A heart-rate record without impedance is the result: the stable timer adds no second one.
    scale.advertise(live(0xAE, 65000, 0));
    scale.advertise(live(0xAA, 66000, 0));
    scale.advertise(pkg(0xAF, "unit", 0, "hr", 72, "adc", 0.0));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    // Counting every report so far, exactly one is a stable 66.0.
    assertEquals(1, weights().stream().filter(w -> w.get("weight").equals(66.0) && w.get("isStabilized").equals(true)).count());

    // Sub type 2 takes unit commands: a scale showing lb is sent the user's kg.
    scale.advertise(live(0xAE, 60000, 1));
    host.idle();
    // The worker answers by advertising a 0x81 package with the MAC without colons and the user's
    // unit 0, the same form the codec test encodes as type 1.
    Map<String, Object> command = scale.advertised();
    assertEquals(0x81, command.get("package_type"));
    assertEquals("C8478C000001", command.get("mac"));
    assertEquals(0, command.get("unit"));
  }
}
