/*
 * Tests WeightPlugin's channel methods and callbacks through the host: SDK init and deinit,
 * Bluetooth and location state, scanning, connecting, user info, disconnecting and reconnection.
 * Most tests call methods by name, then read the plugin's calls on the host, its exception codes
 * and its log. Some call the plugin's SDK callbacks directly to reach inputs a scale object does
 * not produce.
 */
package galvilio.weight;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.StandInScale.pkg;

import android.content.Context;
import android.location.LocationManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import cn.galvilio.icdevicemanager.model.device.ICScanDeviceInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import example.FlutterHost;
import io.flutter.plugin.common.HostMessenger;
import standin.StandInScale;

/** Jobs W1-W8 and W10-W13 through WeightPlugin, and the rules they rest on. */
public class WeightPluginTest extends ScaleTestBase {
  /**
   * A second address, used for a second scale and for a connect after deInitSdk.
   */
  static final String OTHER = "C8:47:8C:00:00:02";

  boolean scanning() {
    // A scan is running while the shadow scanner holds at least one callback.
    return !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty();
  }

  /**
   * The values are Objects, so sex can be passed as the strings the channel carries, such as F, M
   * or X.
   */
  Map<String, Object> user(Object height, Object age, Object sex) {
    Map<String, Object> user = new HashMap<>();
    user.put("height", height);
    user.put("age", age);
    user.put("sex", sex);
    return user;
  }

  @Test
  public void initSdkAnswersNullThenReportsInitAndEveryBluetoothChange() {
    // initSdk answers null at once and reports both init finished and the current Bluetooth state
    // as separate calls.
    assertNull(call("initSdk", null).value);
    assertEquals(Collections.singletonList(true), host.argumentsOf("isInitFinished"));
    assertEquals(Collections.singletonList("available"), host.argumentsOf("bleStatus"));

    // Each switch reaches the plugin as a state change, adding unavailable and then available.
    StandInScale.switchBluetooth(activity, adapter, false);
    StandInScale.switchBluetooth(activity, adapter, true);
    host.idle();
    assertEquals(Arrays.asList("available", "unavailable", "available"), host.argumentsOf("bleStatus"));
    assertTrue(exceptions().isEmpty());
  }

  @Test
  public void bleStatesThatAreFailuresReportTheirExceptionCode() {
    Map<ICConstant.ICBleState, Object> codes = new HashMap<>();
    codes.put(ICConstant.ICBleState.ICBleStateUnknown, "onBleStateFailureUnknown");
    codes.put(ICConstant.ICBleState.ICBleStateUnsupported, "onBleStateFailureUnsupported");
    codes.put(ICConstant.ICBleState.ICBleStateUnauthorized, "onBleStateFailureUnauthorized");
    codes.put(ICConstant.ICBleState.ICBleStateException, "onBleStateFailureException");
    for (ICConstant.ICBleState state : ICConstant.ICBleState.values()) {
      // Cleared each round so that the status and exceptions read below belong to this state
      // alone.
      host.pluginCalls.clear();
      host.weightPlugin.onBleState(state);
      // Every state except PoweredOn reports unavailable, and only the four states in codes also
      // report an exception.
      boolean on = state == ICConstant.ICBleState.ICBleStatePoweredOn;
      assertEquals(on ? "available" : "unavailable", host.argumentsOf("bleStatus").get(0));
      assertEquals(codes.containsKey(state) ? Collections.singletonList(codes.get(state)) : Collections.emptyList(), exceptions());
    }
  }

  @Test
  public void aMeasureStepWithoutWeightDataIsReportedAsAnException() {
    // Null device and null data, which the plugin reports as an unknown data type.
    host.weightPlugin.onReceiveMeasureStepData(null, ICConstant.ICMeasureStep.ICMeasureStepAdcStart, null);
    assertEquals(Collections.singletonList("onReceivedStepDataFailureUnknownDataType"), exceptions());
  }

  @Test
  public void deInitSdkStopsTheSdkAfterInitAndDoesNothingBefore() {
    call("deInitSdk", null);
    // Before initSdk, deInitSdk makes no calls at all on the host.
    assertTrue(host.pluginCalls.isEmpty());

    StandInScale scale = scale(MAC, 1, 1, PROPERTY_WRITE);
    connect(scale, MAC);
    call("scanDevice", null);
    call("deInitSdk", null);
    // deInitSdk both stops the scan and drops the connection; after it, connecting reports
    // NoInitSdk.
    assertFalse(scanning());
    assertFalse(scale.isConnected());
    call("connectDevice", OTHER);
    assertEquals(Collections.singletonList("connectDeviceFailureNoInitSdk"), exceptions());
  }

  @Test
  public void isBluetoothEnabledFollowsTheAdapterOnceInitBluetoothHasRun() {
    // The adapter has been on since setUp, yet before initBluetooth the answer is false with an
    // exception.
    assertEquals(false, call("isBluetoothEnabled", null).value);
    assertEquals(Collections.singletonList("isBluetoothEnabledFailure"), exceptions());
    call("initBluetooth", null);
    // After initBluetooth, the answer follows the adapter each time it is asked.
    assertEquals(true, call("isBluetoothEnabled", null).value);
    shadowOf(adapter).setEnabled(false);
    assertEquals(false, call("isBluetoothEnabled", null).value);
  }

  @Test
  public void isLocationEnabledFollowsLocation() {
    LocationManager location = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    shadowOf(location).setLocationEnabled(true);
    // Works without initSdk and reads the location setting on each call.
    assertEquals(true, call("isLocationEnabled", null).value);
    shadowOf(location).setLocationEnabled(false);
    assertEquals(false, call("isLocationEnabled", null).value);
  }

  @Test
  public void iosOnlyCallsAnswerNull() {
    HostMessenger.Reply settings = call("openSettingRoot", null);
    HostMessenger.Reply healthcare = call("openHealthcare", null);
    // On Android both calls answer success with a null value.
    assertEquals("success", settings.kind);
    assertEquals("success", healthcare.kind);
    assertNull(settings.value);
    assertNull(healthcare.value);
  }

  @Test
  public void scanDeviceListsEachScaleOncePerMacWhateverItsCaseUntilStopScan() {
    StandInScale first = scale(MAC, 1, 1, PROPERTY_WRITE);
    StandInScale second = scale(OTHER, 2, 3, 0);
    call("initSdk", null);
    call("scanDevice", null);
    first.advertise(null);
    second.advertise(null);
    host.idle();
    // The same scale under a lowercase MAC and a new name, sent straight to the plugin callback.
    ICScanDeviceInfo firstAgain = new ICScanDeviceInfo();
    firstAgain.macAddr = MAC.toLowerCase();
    firstAgain.name = "Renamed";
    firstAgain.type = ICConstant.ICDeviceType.ICDeviceTypeFatScale;
    firstAgain.communication_type = ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect;
    host.weightPlugin.onScanResult(firstAgain);
    List<Object> results = host.argumentsOf("scanResult");
    // Each scan result carries the whole list. One is sent after the first scale, one after the
    // second, and one after the duplicate, which still reports but changes nothing.
    assertEquals(3, results.size());
    List<?> devices = (List<?>) results.get(2);
    assertEquals(2, devices.size());
    // The first entry keeps its uppercase MAC and its original name.
    assertEquals(MAC, ((Map<?, ?>) devices.get(0)).get("macAddress"));
    assertEquals("Scale 01", ((Map<?, ?>) devices.get(0)).get("name"));
    assertEquals(OTHER, ((Map<?, ?>) devices.get(1)).get("macAddress"));

    call("stopScan", null);
    assertFalse(scanning());
    // After stopScan, a new advertisement adds no scan result.
    second.advertise(null);
    host.idle();
    assertEquals(3, host.argumentsOf("scanResult").size());
  }

  @Test
  public void connectDeviceStopsTheScanReportsTheMacAndConnectsWhenTheScaleIsSeen() {
    StandInScale scale = scale(MAC, 1, 1, PROPERTY_WRITE);
    call("initSdk", null);
    call("scanDevice", null);
    call("connectDevice", MAC);
    // The MAC is reported at once, before the scale is seen.
    assertEquals(Collections.singletonList(MAC), host.argumentsOf("connectedMacAddress"));
    assertFalse(scale.isConnected());
    scale.advertise(null);
    host.idle();
    assertTrue(scale.isConnected());
    // Although a scan was running, the scale's advertisement leads to a connection and to no scan
    // result.
    assertTrue(host.argumentsOf("scanResult").isEmpty());
  }

  @Test
  public void connectDeviceReportsAnExistingDeviceAnEmptyMacAndNoInit() {
    call("connectDevice", MAC);
    call("initSdk", null);
    call("connectDevice", MAC);
    call("connectDevice", MAC.toLowerCase());
    call("connectDevice", "");
    // Four calls give three codes. The first is from before init; the first connect after init
    // reports nothing; the lowercase MAC counts as the same device; and the empty string is a
    // parameter error.
    assertEquals(Arrays.asList("connectDeviceFailureNoInitSdk", "connectDeviceFailureExistDevice",
        "connectDeviceFailureDeviceParamError"), exceptions());
  }

  @Test
  public void setUserInfoIsSentToTheScaleAndUsedForBodyComposition() {
    StandInScale scale = scale(MAC, 1, 1, PROPERTY_WRITE);
    connect(scale, MAC);
    // F is sent as sex 2 in a 0x82 command, together with age and height.
    call("setUserInfo", user(160, 50, "F"));
    List<Map<String, Object>> written = scale.written();
    Map<String, Object> command = written.get(written.size() - 1);
    assertEquals(0x82, command.get("package_type"));
    assertEquals(Arrays.asList(2, 50, 160), Arrays.asList(command.get("sex"), command.get("age"), command.get("height")));

    scale.send(pkg(0x05, "point_src", 2, "point_kg", 1, "point_lb", 1, "point_st", 1));
    // 6400 at two decimal places is 64.0 kg, and 64 / 1.6² = 25.0.
    scale.send(WeighingTest.raw(2, 6400));
    scale.send(pkg(0xCB, "type", 0xFD, "data", pkg(0, "state", 1, "unit", 0, "adc", 500.0)));
    host.idle();
    assertEquals(25.0, (double) lastWeight().get("bmi"), 0.05);
    double female = (double) lastWeight().get("bodyFatPercentage");

    // As a man, the same weight and impedance must give lower body fat.
    call("setUserInfo", user(160, 50, "M"));
    scale.send(WeighingTest.raw(1, 6000));
    scale.send(WeighingTest.raw(2, 6400));
    scale.send(pkg(0xCB, "type", 0xFD, "data", pkg(0, "state", 1, "unit", 0, "adc", 500.0)));
    host.idle();
    assertTrue((double) lastWeight().get("bodyFatPercentage") < female);

    // A sex string other than F or M is sent as 0.
    call("setUserInfo", user(160, 50, "X"));
    written = scale.written();
    assertEquals(0, written.get(written.size() - 1).get("sex"));
  }

  @Test
  public void disconnectDeviceRemovesTheDeviceAndReportsWhatCannotBeRemoved() {
    call("initSdk", null);
    // With no device yet, disconnectDevice reports nothing.
    call("disconnectDevice", null);
    assertTrue(exceptions().isEmpty());

    StandInScale scale = scale(MAC, 1, 1, PROPERTY_WRITE);
    call("connectDevice", MAC);
    scale.advertise(null);
    host.idle();
    call("disconnectDevice", null);
    assertFalse(scale.isConnected());
    assertTrue(log.contains("ICDeviceConnectState:ICDeviceConnectStateDisconnected"));
    // A second disconnect finds no device; after deInitSdk the code is NoInitSdk instead.
    call("disconnectDevice", null);
    call("deInitSdk", null);
    call("disconnectDevice", null);
    assertEquals(Arrays.asList("disconnectDeviceFailureNoDevice", "disconnectDeviceFailureNoInitSdk"), exceptions());

    call("initSdk", null);
    // The removed device can be connected again, so its MAC is reported a second time.
    call("connectDevice", MAC);
    assertEquals(Arrays.asList(MAC, MAC), host.argumentsOf("connectedMacAddress"));
  }

  @Test
  public void otherMethodsAreNotImplemented() {
    // A method name the plugin does not handle answers notImplemented.
    assertEquals("notImplemented", call("getBattery", null).kind);
  }

  @Test
  public void detachingClearsTheHandlerAndDeInitialisesTheSdk() {
    StandInScale scale = scale(MAC, 1, 1, PROPERTY_WRITE);
    connect(scale, MAC);
    host.detach();
    // Detaching drops the connection and stops the scan, and the plugin then answers initSdk as
    // not implemented.
    assertFalse(scale.isConnected());
    assertFalse(scanning());
    assertEquals("notImplemented", call("initSdk", null).kind);
    // A fresh host is needed because tearDownHost detaches host again.
    host = new FlutterHost(activity, null);
  }

  @Test
  public void aScaleThatDropsTheConnectionIsConnectedAgainWhenSeenAgain() {
    StandInScale scale = scale(MAC, 1, 1, PROPERTY_WRITE);
    connect(scale, MAC);
    // The scale closes the link itself, and the plugin resumes scanning for it.
    scale.disconnect();
    host.idle();
    assertFalse(scale.isConnected());
    assertTrue(scanning());
    scale.advertise(null);
    host.idle();
    assertTrue(scale.isConnected());
    // Connected is logged once per connection, so twice in all.
    assertEquals(2, log.stream().filter("ICDeviceConnectState:ICDeviceConnectStateConnected"::equals).count());
  }

  @Test
  public void bluetoothGoingOffEndsTheWorkerAndTheScaleIsPickedUpWhenItIsBackOn() {
    StandInScale scale = scale(MAC, 1, 1, PROPERTY_WRITE);
    connect(scale, MAC);
    // Turning Bluetooth off drops the connection; once it is back on, a new advertisement
    // reconnects.
    StandInScale.switchBluetooth(activity, adapter, false);
    host.idle();
    assertFalse(scale.isConnected());
    StandInScale.switchBluetooth(activity, adapter, true);
    host.idle();
    scale.advertise(null);
    host.idle();
    assertTrue(scale.isConnected());
  }

  @Test
  public void aScaleWithoutWriteResponsesGetsEachSetupCommandTwiceAndConnectsAtOnce() {
    StandInScale scale = scale(MAC, 1, 1, PROPERTY_WRITE_NO_RESPONSE);
    connect(scale, MAC);
    // When the scale only allows write without response, each setup command is written twice and
    // the device counts as connected right away.
    assertEquals(Arrays.asList(0x82, 0x82, 0x83, 0x83, 0x84, 0x84), WeighingTest.types(scale.written()));
    assertTrue(log.contains("ICDeviceConnectState:ICDeviceConnectStateConnected"));
  }

  @Test
  public void aScaleOfAnUnknownProtocolFamilyGetsNoWorker() {
    // Family 9 gets no worker, so the scale stays unconnected and the scan keeps running.
    StandInScale scale = scale(MAC, 1, 9, PROPERTY_WRITE);
    connect(scale, MAC);
    assertFalse(scale.isConnected());
    assertTrue(scanning());
  }
}
