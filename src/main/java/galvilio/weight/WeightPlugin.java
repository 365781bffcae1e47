/*
 * Bridges a Flutter app to the ICDeviceManager SDK for body-composition scales over the
 * "galvilio_weight" method channel. Dart calls enter through onMethodCall, which runs the matching
 * SDK or Android step and answers each known method at once with null or a boolean. SDK outcomes
 * arrive later on the delegate and scan callbacks, which push events named bleStatus,
 * isInitFinished, scanResult, connectedMacAddress, receivedWeightData and exception back through
 * channel.invokeMethod. onAttachedToEngine must run first because it sets the channel and context
 * every other step uses, and initSdk must finish before scanning, connecting or setting user info.
 * Failures are caught and sent to Dart as "exception" events through reportError instead of being
 * thrown.
 */
package galvilio.weight;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.location.LocationManager;

import androidx.annotation.NonNull;

import cn.galvilio.icdevicemanager.ICDeviceManager;
import cn.galvilio.icdevicemanager.ICDeviceManagerDelegate;
import cn.galvilio.icdevicemanager.callback.ICScanDeviceDelegate;
import cn.galvilio.icdevicemanager.model.data.ICCoordData;
import cn.galvilio.icdevicemanager.model.data.ICKitchenScaleData;
import cn.galvilio.icdevicemanager.model.data.ICRulerData;
import cn.galvilio.icdevicemanager.model.data.ICSkipData;
import cn.galvilio.icdevicemanager.model.data.ICWeightCenterData;
import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.data.ICWeightHistoryData;
import cn.galvilio.icdevicemanager.model.device.ICDevice;
import cn.galvilio.icdevicemanager.model.device.ICDeviceInfo;
import cn.galvilio.icdevicemanager.model.device.ICScanDeviceInfo;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.model.other.ICDeviceManagerConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/** Galvilio Weight Plugin */
public class WeightPlugin implements FlutterPlugin,
        MethodChannel.MethodCallHandler,
        ICDeviceManagerDelegate,
        ICScanDeviceDelegate,
        ActivityAware {
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  public MethodChannel channel;
  /**
   * Set only from the result passed to onInitFinish and cleared by deInitSdk, so deInitSdk skips
   * the SDK teardown unless initialisation has reported success.
   */
  public boolean sdkInitialized = false;
  /**
   * Application context from the engine binding; initSdk, initBluetooth and isLocationEnabled read
   * it, so they need onAttachedToEngine to have run, and it is set back to null on detach.
   */
  public Context context;
  /**
   * Filled by initBluetooth; until then isBluetoothEnabled dereferences null, catches the error,
   * reports it and answers false.
   */
  public BluetoothAdapter bluetoothAdapter;
  public BluetoothManager bluetoothManager;
  /**
   * Last device handed to addDevice by connectDevice; disconnectDevice removes this same object
   * and returns early while it is still null.
   */
  public ICDevice device;

  /**
   * Accumulates every device seen in scans, matched by MAC address ignoring case; it is never
   * cleared in this class, so each scanResult event carries every device found since the plugin
   * was created.
   */
  public ArrayList<ICScanDeviceInfo> scanResults = new ArrayList<ICScanDeviceInfo>();

  /**
   * Only decides which error code reportWeight sends when building or sending a reading fails.
   */
  public enum DataReceiveType {
    DataReceiveFuncTypeOnReceive, // データ受信種別: 一般
    DataReceiveFuncTypeOnReceiveStep // データ受信種別: 段階
  }

  @Override
  public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
    log("onAttachedToEngine");
    // The channel name must match the one used on the Dart side, and the channel has to exist
    // before the handler is set on it.
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "galvilio_weight");
    context = flutterPluginBinding.getApplicationContext();
    channel.setMethodCallHandler(this);
  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
    // Each case replies synchronously, so a success here means the request was issued, not that
    // the SDK finished it; completion shows up later as a channel event.
    switch (call.method) {
      case "initSdk":
        initSdk();
        result.success(null);
        break;
      case "deInitSdk":
        deInitSdk();
        result.success(null);
        break;
      case "initBluetooth":
        initBluetooth();
        result.success(null);
        break;
      case "isBluetoothEnabled":
        // Answers false when the adapter is off, when initBluetooth has not run, or when the
        // lookup throws.
        result.success(isBluetoothEnabled());
        break;
      case "isLocationEnabled":
        result.success(isLocationEnabled());
        break;
      // These iOS-only methods still answer success on Android so Dart does not receive
      // notImplemented.
      case "openSettingRoot":
        // iOSのみ
        log("openSettingRootはiOSのみで実装されています");
        result.success(null);
        break;
      case "openHealthcare":
        // iOSのみ
        log("openHealthcareはiOSのみで実装されています");
        result.success(null);
        break;
      case "scanDevice":
        scanDevice();
        result.success(null);
        break;
      case "stopScan":
        stopScan();
        result.success(null);
        break;
      case "connectDevice":
        // The argument is expected to be the bare MAC address string taken from a scanResult
        // entry.
        connectDevice((String) call.arguments);
        result.success(null);
        break;
      case "setUserInfo":
        // The argument is expected to be a map holding "height", "age" and "sex".
        setUserInfo((Map<String, Object>) call.arguments);
        result.success(null);
        break;
      case "disconnectDevice":
        disconnectDevice();
        result.success(null);
        break;
      default:
        result.notImplemented();
        break;
    }
  }

  /**
   * Powered-on sends "available" and stops; every other state sends "unavailable", and only the
   * unknown, unsupported, unauthorized and exception states also raise an error event, so for
   * example a powered-off state reports just "unavailable".
   */
  @Override
  public void onBleState(ICConstant.ICBleState state) {
    log("onBleState: " + state.name());
    try {
      if (state == ICConstant.ICBleState.ICBleStatePoweredOn) {
        channel.invokeMethod("bleStatus", "available");
        return;
      }

      channel.invokeMethod("bleStatus", "unavailable");

      // 状態で失敗種別を判定
      switch (state) {
        case ICBleStateUnknown:
          reportError("onBleStateFailureUnknown", "");
          break;
        case ICBleStateUnsupported:
          reportError("onBleStateFailureUnsupported", "");
          break;
        case ICBleStateUnauthorized:
          reportError("onBleStateFailureUnauthorized", "");
          break;
        case ICBleStateException:
          reportError("onBleStateFailureException", "");
          break;
        default:
          break;
      }
    } catch (Throwable e) {
      reportError("onBleStateFailure", e.getMessage());
    }
  }

  /**
   * Only logs; connection changes are not forwarded to Dart, which learns of a connection through
   * connectedMacAddress instead.
   */
  @Override
  public void onDeviceConnectionChanged(ICDevice device, ICConstant.ICDeviceConnectState icDeviceConnectState) {
    log("onDeviceConnectionChanged");
    log("Mac Address:" + device.getMacAddr());
    log("ICDeviceConnectState:" + icDeviceConnectState.name());
  }

  /**
   * Completion of initMgrWithConfig; the flag is recorded before notifying Dart so a deInitSdk
   * triggered by the notification sees the current state.
   */
  @Override
  public void onInitFinish(boolean bSuccess) {
    log("onInitFinish: " + bSuccess);
    try {
      sdkInitialized = bSuccess;
      channel.invokeMethod("isInitFinished", bSuccess);
    } catch (Throwable e) {
      reportError("onInitFinishFailure", e.getMessage());
    }
  }

  /**
   * Direct readings and step readings both go through reportWeight and reach Dart as the same
   * receivedWeightData event.
   */
  @Override
  public void onReceiveWeightData(ICDevice device, ICWeightData weightData) {
    log("onReceiveWeightData");

    reportWeight(weightData, DataReceiveType.DataReceiveFuncTypeOnReceive);
  }

  @Override
  public void onReceiveMeasureStepData(ICDevice device, ICConstant.ICMeasureStep step, Object data) {
    log("onReceiveMeasureStepData");
    log(step.name());
    // Fallback text kept for any step not listed below; the text is only logged.
    String stepText = "測定段階が不明です";
    switch (step) {
      case ICMeasureStepMeasureWeightData:
        stepText = "体重測定中";
        break;
      case ICMeasureStepAdcStart:
        stepText = "インピーダンス測定開始";
        break;
      case ICMeasureStepAdcResult:
        stepText = "測定インピーダンス終了";
        break;
      case ICMeasureStepMeasureOver:
        stepText = "測定終了";
        break;
      default:
        break;
    }
    log(stepText);

    // A null payload also fails this check and is reported with the text "null"; only ICWeightData
    // payloads are forwarded.
    if (!(data instanceof ICWeightData)) {
      log("取得したデータがICWeightData型ではありません");
      reportError("onReceivedStepDataFailureUnknownDataType", "[取得された異常データの型]: " + String.valueOf(data));
      return;
    }
    reportWeight((ICWeightData)data, DataReceiveType.DataReceiveFuncTypeOnReceiveStep);
  }

  /**
   * The handler is removed first so no Dart call arrives during teardown, and deInitSdk runs
   * before the channel is nulled because its error path still sends through the channel.
   */
  @Override
  public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
    log("onDetachedFromEngine");
    channel.setMethodCallHandler(null);
    deInitSdk();
    context = null;
    channel = null;
    bluetoothAdapter = null;
    bluetoothManager = null;
  }

  /**
   * Called by the SDK for each advertisement seen during scanDevice; the same device can arrive
   * many times.
   */
  @Override
  public void onScanResult(ICScanDeviceInfo icScanDeviceInfo) {
    log("onScanResult");
    log(icScanDeviceInfo.getName());
    log(icScanDeviceInfo.getMacAddr());
    log(String.valueOf(icScanDeviceInfo.getRssi()));
    log(String.valueOf(icScanDeviceInfo.getDeviceFlag()));
    log(icScanDeviceInfo.getCommunicationType().name());
    log(icScanDeviceInfo.getSubType().name());
    log(icScanDeviceInfo.getType().name());
    try {
      boolean found = false;
      // A repeat sighting only refreshes the stored RSSI, so the name shown is the one from the
      // first sighting.
      for (ICScanDeviceInfo existingDeviceInfo : scanResults) {
        if (existingDeviceInfo.getMacAddr().equalsIgnoreCase(icScanDeviceInfo.getMacAddr())) {
          // デバイスが検索リストに存在する場合は最新の状態を上書き
          existingDeviceInfo.setRssi(icScanDeviceInfo.getRssi());
          found = true;
          break;
        }
      }
      if (!found) {
        // デバイスが検索リストに存在しない場合は検索リストにデバイスを追加
        scanResults.add(icScanDeviceInfo);
      }

      // ブロードキャストアドバタイズメントに基づいて測定デバイスを検索してリストを更新
      ArrayList<Map<String, String>> deviceList = new ArrayList<>(); // 返送用のデータ
      // The whole list is rebuilt on every result and sent with only name and MAC per entry; the
      // RSSI is not sent.
      for (ICScanDeviceInfo existingDeviceInfo : scanResults) {
        Map<String, String> deviceMap = new HashMap<>();
        String deviceName = existingDeviceInfo.getName();
        String macAddress = existingDeviceInfo.getMacAddr();
        deviceMap.put("name", deviceName);
        deviceMap.put("macAddress", macAddress);
        log("deviceName: " + deviceName + "macAddress: " + macAddress);
        deviceList.add(deviceMap);
      }
      channel.invokeMethod("scanResult", deviceList);
    } catch (Throwable e) {
      reportError("onScanResultFailure", e.getMessage());
    }
  }

  @Override
  public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
    log("onAttachedToActivity");
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {
    log("onDetachedFromActivityForConfigChanges");
  }

  @Override
  public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
    log("onReattachedToActivityForConfigChanges");
  }

  @Override
  public void onDetachedFromActivity() {
    log("onDetachedFromActivity");
  }

  /**
   * Result of removeDevice; success only logs, while the three listed failures become exception
   * events and any other code is just logged.
   */
  private void onRemoveDeviceCallback(
          ICDevice device, ICConstant.ICRemoveDeviceCallBackCode code) {
    switch (code) {
      case ICRemoveDeviceCallBackCodeSuccess:
        {
          if (null != device) {
            log("Disconnect Device:" + device.getMacAddr());
          }
        }
        break;
      case ICRemoveDeviceCallBackCodeFailedAndNotExist:
        reportError("disconnectDeviceFailureNoDevice", "");
        break;
      case ICRemoveDeviceCallBackCodeFailedAndSDKNotInit:
        reportError("disconnectDeviceFailureNoInitSdk", "");
        break;
      case ICRemoveDeviceCallBackCodeFailedAndDeviceParamError:
        reportError("disconnectDeviceFailureDeviceParamError", "");
        break;
      default:
        break;
    }
    log("Code:" + code);
  }

  /**
   * Result of addDevice; on success Dart receives the connected MAC address, on the listed
   * failures an exception event, and other codes are ignored.
   */
  private void onAddDeviceCallback(ICDevice device, ICConstant.ICAddDeviceCallBackCode code) {
    switch (code) {
      case ICAddDeviceCallBackCodeSuccess:
        {
          String macAddress = device.getMacAddr();
          log("Device Connected! Mac Address:" + macAddress);
          channel.invokeMethod("connectedMacAddress", macAddress);
        }
        break;
      case ICAddDeviceCallBackCodeFailedAndExist:
        reportError("connectDeviceFailureExistDevice", "");
        break;
      case ICAddDeviceCallBackCodeFailedAndSDKNotInit:
        reportError("connectDeviceFailureNoInitSdk", "");
        break;
      case ICAddDeviceCallBackCodeFailedAndDeviceParamError:
        reportError("connectDeviceFailureDeviceParamError", "");
        break;
      default:
        break;
    }
  }

  /**
   * 計測データを設定した形式で送信
   *
   * @param data 計測データ
   * @param type データ受信種別
   */
  public final void reportWeight(ICWeightData data, DataReceiveType type) {
    try {
      log("体重" + data.weight_kg + "kg");
      log(String.valueOf(data.isStabilized)); // データ確定版であるかどうか

      // 送信データ作成
      Map<String, Object> weightData = new HashMap<>();
      weightData.put("weight", data.weight_kg);
      weightData.put("bodyFatPercentage", data.bodyFatPercent);
      weightData.put("subcutaneousFatPercentage", data.subcutaneousFatPercent);
      weightData.put("visceralBodyFatLevel", data.visceralFat);
      weightData.put("musclePercentage", data.musclePercent);
      weightData.put("skeletalMusclePercentage", data.smPercent);
      weightData.put("boneMass", data.boneMass);
      weightData.put("waterRate", data.moisturePercent);
      weightData.put("bodyAge", data.physicalAge);
      weightData.put("protein", data.proteinPercent);
      weightData.put("isStabilized", data.isStabilized);
      weightData.put("bmi", data.bmi);
      weightData.put("bmr", data.bmr);
      weightData.put("bodyScore", data.bodyScore);

      // データ確定版の各パラメータログ出力
      if (data.isStabilized) {
        log("SDK側測定データ確定版");
        log("体重" + data.weight_kg + "kg");
        log("体脂肪率" + data.bodyFatPercent + "%");
        log("皮下脂肪率" + data.subcutaneousFatPercent + "%");
        log("内臓脂肪レベル" + data.visceralFat);
        log("筋肉率" + data.musclePercent + "%");
        log("骨格筋率" + data.smPercent + "%");
        log("骨量" + data.boneMass + "kg");
        log("水分率" + data.moisturePercent + "%");
        log("体年齢" + data.physicalAge + "歳");
        log("タンパク率" + data.proteinPercent + "%");
      }

      // 測定データ返送
      channel.invokeMethod("receivedWeightData", weightData);
    } catch (Throwable e) {
      // The error code names the path that delivered the reading, for example a failure during a
      // step reading gives "onReceivedStepDataFailure".
      reportError(
              type == DataReceiveType.DataReceiveFuncTypeOnReceive
                      ? "onReceivedDataFailure"
                      : "onReceivedStepDataFailure",
              e.getMessage());
    }
  }

  /**
   * The delegate is set before initMgrWithConfig so onInitFinish reaches this plugin; the outcome
   * arrives there, not here, and reaching the end without a throw only means the request was made.
   */
  public final void initSdk() {
    log("initSdk");
    try {
      ICDeviceManagerConfig initConfig = new ICDeviceManagerConfig();

      // コールバック先を設定
      ICDeviceManager.shared().setDelegate(this);

      // 端末のContextを設定 (initMgr前に設定)
      initConfig.context = context;
      ICDeviceManager.shared().initMgrWithConfig(initConfig);
    } catch (Throwable e) {
      reportError("initSdkFailure", e.getMessage());
    }
  }

  /**
   * Skips the SDK call while no successful initialisation has been recorded, so calling it twice
   * or before initSdk only logs.
   */
  public final void deInitSdk() {
    try {
      log("deInitSdk");
      if (!sdkInitialized) {
        log("SDKが初期化されていません");
        return;
      }
      ICDeviceManager.shared().deInit();
      sdkInitialized = false;
    } catch (Throwable e) {
      reportError("deInitSdkFailure", e.getMessage());
      log(e.getMessage());
    }
  }

  /**
   * Where the device has no Bluetooth service or adapter, the failure is caught and reported, and
   * the adapter field can stay null.
   */
  public final void initBluetooth() {
    log("initBluetooth");
    try {
      bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
      bluetoothAdapter = bluetoothManager.getAdapter();
    } catch (Throwable e) {
      reportError("initBluetoothFailure", e.getMessage());
    }
  }

  /**
   * On API 28 and above it asks LocationManager; below that, or when the lookup throws, it answers
   * true, so for example API 27 always gives true.
   */
  public final boolean isLocationEnabled() {
    try {
      LocationManager locationManager =
              (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
      if (android.os.Build.VERSION.SDK_INT
              >= android.os.Build.VERSION_CODES.P) { // API版が旧ソフトの場合には単純にtrueを返す
        return locationManager.isLocationEnabled();
      }
    } catch (Throwable e) {
      reportError("isLocationEnabledFailure", e.getMessage());
    }
    return true;
  }

  public final boolean isBluetoothEnabled() {
    boolean result = false;
    try {
      result = this.bluetoothAdapter.isEnabled();
    } catch (Throwable e) {
      reportError("isBluetoothEnabledFailure", e.getMessage());
    }

    return result;
  }

  /**
   * Dart ints that fit in 32 bits arrive as Integer; a larger value arrives as Long, fails the
   * cast and is reported as setUserInfoFailure. Sex must be exactly "M" or "F"; any other value,
   * including lowercase or null, becomes unknown.
   */
  public final void setUserInfo(Map<String, Object> params) {
    log("setUserInfo");
    try {
      Integer height = (Integer) params.get("height");
      Integer age = (Integer) params.get("age");
      String sex = (String) params.get("sex");

      ICConstant.ICSexType sexType = ICConstant.ICSexType.ICSexTypeUnknown;
      if (Objects.equals(sex, "M")) {
        sexType = ICConstant.ICSexType.ICSexTypeMale;
      } else if (Objects.equals(sex, "F")) {
        sexType = ICConstant.ICSexType.ICSexTypeFemal;
      }

      ICUserInfo icUserInfo = new ICUserInfo();
      icUserInfo.height = height;
      icUserInfo.age = age;
      icUserInfo.sex = sexType;
      ICDeviceManager.shared().updateUserInfo(icUserInfo);

      log("User Info: " + icUserInfo);
    } catch (Throwable e) {
      reportError("setUserInfoFailure", e.getMessage());
    }
  }

  /**
   * Starts the SDK scan with this plugin as the scan delegate, so results arrive in onScanResult.
   */
  public final void scanDevice() {
    log("scanDevice");
    try {
      ICDeviceManager.shared().scanDevice(this);
    } catch (Throwable e) {
      reportError("scanDeviceFailure", e.getMessage());
    }
  }

  public final void stopScan() {
    log("stopScan");
    try {
      ICDeviceManager.shared().stopScan();
    } catch (Throwable e) {
      reportError("stopScanFailure", e.getMessage());
    }
  }

  /**
   * Scanning is stopped before adding the device, and the stored device is replaced by a new
   * object carrying only the MAC address; the outcome arrives in onAddDeviceCallback.
   */
  public final void connectDevice(String macAddress) {
    log("connectDevice");
    stopScan(); // 検索を停止してから接続

    try {
      device = new ICDevice();
      device.setMacAddr(macAddress);
      ICDeviceManager.shared()
              .addDevice(device, this::onAddDeviceCallback);
    } catch (Throwable e) {
      reportError("connectDeviceFailure", e.getMessage());
    }
  }

  /**
   * Stops scanning even when no device was connected, then removes the stored device with the
   * outcome reported to onRemoveDeviceCallback.
   */
  public final void disconnectDevice() {
    log("disconnectDevice");
    ICDeviceManager.shared().stopScan(); // スキャンを停止

    if (null == device) {
      log("接続中の体組成計がありません");
      return;
    }
    try {
      ICDeviceManager.shared()
              .removeDevice(device, this::onRemoveDeviceCallback);
    } catch (Throwable e) {
      reportError("disconnectDeviceFailure", e.getMessage());
    }
  }

  /**
   * Logs at INFO through java.util.logging under this class's name.
   */
  public final void log(String message) {
    Logger logger = Logger.getLogger(WeightPlugin.class.getName());
    logger.log(Level.INFO, message);
  }

  /**
   * Every failure path funnels here; the message is empty for SDK status failures and can be null
   * when a caught Throwable carries no message.
   */
  public final void reportError(String code, String message) {
    Map<String, String> errorData = new HashMap<>();
    errorData.put("code", code);
    errorData.put("message", message);
    channel.invokeMethod("exception", errorData);
  }

  /**
   * This and the remaining delegate callbacks, for kitchen scales, rulers, skipping devices,
   * history, battery, upgrades and similar data, only log and send nothing to Dart.
   */
  @Override
  public void onReceiveKitchenScaleData(ICDevice device, ICKitchenScaleData data) {
    log("onReceiveKitchenScaleData");
  }

  @Override
  public void onReceiveKitchenScaleUnitChanged(ICDevice device, ICConstant.ICKitchenScaleUnit unit) {
    log("onReceiveKitchenScaleUnitChanged");
  }

  @Override
  public void onReceiveRulerData(ICDevice device, ICRulerData data) {
    log("onReceiveRulerData");
  }

  @Override
  public void onReceiveRulerHistoryData(ICDevice device, ICRulerData data) {
    log("onReceiveRulerHistoryData");
  }

  @Override
  public void onReceiveRulerUnitChanged(ICDevice device, ICConstant.ICRulerUnit unit) {
    log("onReceiveRulerUnitChanged");
  }

  @Override
  public void onReceiveRulerMeasureModeChanged(ICDevice device, ICConstant.ICRulerMeasureMode mode) {
    log("onReceiveRulerMeasureModeChanged");
  }

  @Override
  public void onReceiveSkipData(ICDevice device, ICSkipData data) {
    log("onReceiveSkipData");
  }

  @Override
  public void onReceiveSkipBattery(ICDevice device, int battery) {
    log("onReceiveSkipBattery");
  }

  @Override
  public void onReceiveHistorySkipData(ICDevice device, ICSkipData data) {
    log("onReceiveHistorySkipData");
  }

  @Override
  public void onReceiveConfigWifiResult(ICDevice device, ICConstant.ICConfigWifiState state) {
    log("onReceiveConfigWifiResult");
  }

  @Override
  public void onReceiveWeightHistoryData(ICDevice device, ICWeightHistoryData data) {
    log("onReceiveWeightHistoryData");
  }

  @Override
  public void onReceiveDeviceInfo(ICDevice device, ICDeviceInfo deviceInfo) {
    log("onReceiveDeviceInfo");
  }

  @Override
  public void onReceiveWeightCenterData(ICDevice device, ICWeightCenterData data) {
    log("onReceiveWeightCenterData");
  }

  @Override
  public void onReceiveDebugData(ICDevice device, int type, Object object) {
    log("onReceiveDebugData");
  }

  @Override
  public void onReceiveWeightUnitChanged(ICDevice device, ICConstant.ICWeightUnit unit) {
    log("onReceiveWeightUnitChanged");
  }

  @Override
  public void onReceiveBattery(ICDevice device, int battery) {
    log("onReceiveBattery");
  }

  @Override
  public void onReceiveUpgradePercent(ICDevice device, ICConstant.ICUpgradeStatus upgradeStatus, int percent) {
    log("onReceiveUpgradePercent");
  }

  @Override
  public void onReceiveCoordData(ICDevice device, ICCoordData icCoordData) {
    log("onReceiveCoordData");
  }
}
