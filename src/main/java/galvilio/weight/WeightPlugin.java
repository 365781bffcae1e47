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
   * Mirrors the last success value from onInitFinish. deInitSdk resets it to false after a deInit.
   */
  public boolean sdkInitialized = false;
  public Context context;
  public BluetoothAdapter bluetoothAdapter;
  public BluetoothManager bluetoothManager;
  public ICDevice device;

  /**
   * Holds every device seen by onScanResult, with one entry per MAC address regardless of case.
   */
  public ArrayList<ICScanDeviceInfo> scanResults = new ArrayList<ICScanDeviceInfo>();

  /**
   * Selects which error code reportWeight sends when building or sending the data fails.
   */
  public enum DataReceiveType {
    DataReceiveFuncTypeOnReceive, // データ受信種別: 一般
    DataReceiveFuncTypeOnReceiveStep // データ受信種別: 段階
  }

  @Override
  public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
    log2("onAttachedToEngine");
    // The channel name must match the name used on the Flutter side.
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "galvilio_weight");
    context = flutterPluginBinding.getApplicationContext();
    channel.setMethodCallHandler(this);
  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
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
        boolean isBluetoothEnabled = isBluetoothEnabled();
        result.success(isBluetoothEnabled);
        break;
      case "isLocationEnabled":
        boolean isLocationEnabled = isLocationEnabled();
        result.success(isLocationEnabled);
        break;
      case "openSettingRoot":
        // iOSのみ
        log2("openSettingRootはiOSのみで実装されています");
        result.success(null);
        break;
      case "openHealthcare":
        // iOSのみ
        log2("openHealthcareはiOSのみで実装されています");
        result.success(null);
        break;
      case "scanDevice":
        scanDevice2();
        result.success(null);
        break;
      case "stopScan":
        stopScan2();
        result.success(null);
        break;
      case "connectDevice":
        String macAddress = (String) call.arguments;
        connectDevice(macAddress);
        result.success(null);
        break;
      case "setUserInfo":
        Map<String, Object> params = (Map) call.arguments;
        setUserInfo(params);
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

  @Override
  public void onBleState(ICConstant.ICBleState state) {
    log2("onBleState: " + state.name());
    try {
      // PoweredOn returns early, so Flutter gets exactly one "bleStatus" message per callback, and
      // an error at most when the state is not PoweredOn.
      if (state == ICConstant.ICBleState.ICBleStatePoweredOn) {
        channel.invokeMethod("bleStatus", "available");
        return;
      }

      channel.invokeMethod("bleStatus", "unavailable");

      // 状態の序数で失敗種別を判定
      switch (state.ordinal()) {
        case 0:
          {
            String message = "onBleStateFailureUnknown";
            reportError(message, "");
          }
          break;
        case 1:
          {
            String message = "onBleStateFailureUnsupported";
            reportError(message, "");
          }
          break;
        case 2:
          {
            String message = "onBleStateFailureUnauthorized";
            reportError(message, "");
          }
          break;
        case 5:
          {
            String message = "onBleStateFailureException";
            reportError(message, "");
          }
          break;
      }
    } catch (Throwable e) {
      reportError("onBleStateFailure", e.getMessage());
    }
  }

  @Override
  public void onDeviceConnectionChanged(ICDevice device, ICConstant.ICDeviceConnectState icDeviceConnectState) {
    log2("onDeviceConnectionChanged");
    log2("Mac Address:" + device.getMacAddr());
    log2("ICDeviceConnectState:" + icDeviceConnectState.name());
  }

  @Override
  public void onInitFinish(boolean bSuccess) {
    log2("onInitFinish: " + bSuccess);
    try {
      // This is the only place that sets sdkInitialized to true, and it does so only when the SDK
      // reports success.
      sdkInitialized = bSuccess;
      channel.invokeMethod("isInitFinished", bSuccess);
    } catch (Throwable e) {
      reportError("onInitFinishFailure", e.getMessage());
    }
  }

  @Override
  public void onReceiveWeightData(ICDevice device, ICWeightData weightData) {
    log2("onReceiveWeightData");

    reportWeight(weightData, DataReceiveType.DataReceiveFuncTypeOnReceive);
  }

  @Override
  public void onReceiveMeasureStepData(ICDevice device, ICConstant.ICMeasureStep step, Object data) {
    log2("onReceiveMeasureStepData");
    log2(step.name());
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
    log2(stepText);

    // Step callbacks may carry payloads other than ICWeightData. These are reported as an error
    // that includes the payload text and are not forwarded as weight data.
    if (!(data instanceof ICWeightData)) {
      log2("取得したデータがICWeightData型ではありません");
      reportError("onReceivedStepDataFailureUnknownDataType", "[取得された異常データの型]: " + String.valueOf(data));
      return;
    }
    reportWeight((ICWeightData)data, DataReceiveType.DataReceiveFuncTypeOnReceiveStep);
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
    log2("onDetachedFromEngine");
    // The handler is cleared first so that no new Flutter call can reach this instance while it is
    // being torn down.
    channel.setMethodCallHandler(null);
    // This must run before channel is set to null, because deInitSdk can report an error through
    // the channel.
    deInitSdk();
    context = null;
    channel = null;
    bluetoothAdapter = null;
    bluetoothManager = null;
  }

  @Override
  public void onScanResult(ICScanDeviceInfo icScanDeviceInfo) {
    log2("onScanResult");
    log2(icScanDeviceInfo.getName());
    log2(icScanDeviceInfo.getMacAddr());
    log2(String.valueOf(icScanDeviceInfo.getRssi()));
    log2(String.valueOf(icScanDeviceInfo.getDeviceFlag()));
    log2(icScanDeviceInfo.getCommunicationType().name());
    log2(icScanDeviceInfo.getSubType().name());
    log2(icScanDeviceInfo.getType().name());
    try {
      boolean found = false;
      // Entries are matched by MAC address ignoring case, so a device seen again keeps its first
      // name and position and only takes the new RSSI.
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
      for (ICScanDeviceInfo existingDeviceInfo : scanResults) {
        Map<String, String> deviceMap = new HashMap<>();
        String deviceName = existingDeviceInfo.getName();
        String macAddress = existingDeviceInfo.getMacAddr();
        deviceMap.put("name", deviceName);
        deviceMap.put("macAddress", macAddress);
        log2("deviceName: " + deviceName + "macAddress: " + macAddress);
        deviceList.add(deviceMap);
      }
      channel.invokeMethod("scanResult", deviceList);
    } catch (Throwable e) {
      reportError("onScanResultFailure", e.getMessage());
    }
  }

  @Override
  public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
    log2("onAttachedToActivity");
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {
    log2("onDetachedFromActivityForConfigChanges");
  }

  @Override
  public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
    log2("onReattachedToActivityForConfigChanges");
  }

  @Override
  public void onDetachedFromActivity() {
    log2("onDetachedFromActivity");
  }

  private void onRemoveDeviceCallback(
          ICDevice device, ICConstant.ICRemoveDeviceCallBackCode code) {
    switch (code) {
      case ICRemoveDeviceCallBackCodeSuccess:
        {
          // The callback may pass a null device even on success, so the MAC address is logged only
          // when a device is present.
          if (null != device) {
            log2("Disconnect Device:" + device.getMacAddr());
          }
        }
        break;
      case ICRemoveDeviceCallBackCodeFailedAndNotExist:
        {
          String message = "disconnectDeviceFailureNoDevice";
          reportError(message, "");
        }
        break;
      case ICRemoveDeviceCallBackCodeFailedAndSDKNotInit:
        {
          String message = "disconnectDeviceFailureNoInitSdk";
          reportError(message, "");
        }
        break;
      case ICRemoveDeviceCallBackCodeFailedAndDeviceParamError:
        {
          String message = "disconnectDeviceFailureDeviceParamError";
          reportError(message, "");
        }
        break;
      default:
        break;
    }
    log2("Code:" + code);
  }

  private void onAddDeviceCallback(ICDevice device, ICConstant.ICAddDeviceCallBackCode code) {
    switch (code) {
      // On success, Flutter receives the connected MAC address.
      case ICAddDeviceCallBackCodeSuccess:
        {
          String macAddress = device.getMacAddr();
          log2("Device Connected! Mac Address:" + macAddress);
          channel.invokeMethod("connectedMacAddress", macAddress);
        }
        break;
      case ICAddDeviceCallBackCodeFailedAndExist:
        {
          String message = "connectDeviceFailureExistDevice";
          reportError(message, "");
        }
        break;
      case ICAddDeviceCallBackCodeFailedAndSDKNotInit:
        {
          String message = "connectDeviceFailureNoInitSdk";
          reportError(message, "");
        }
        break;
      case ICAddDeviceCallBackCodeFailedAndDeviceParamError:
        {
          String message = "connectDeviceFailureDeviceParamError";
          reportError(message, "");
        }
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
      double weight = data.weight_kg;
      double bodyFatRate = data.bodyFatPercent;
      double subFatRate = data.subcutaneousFatPercent;
      double visceralFatRate = data.visceralFat;
      double muscleMass = data.musclePercent;
      double musclePercentage = data.smPercent;
      double boneMass = data.boneMass;
      double moisturePercent = data.moisturePercent;
      double physicalAge = data.physicalAge;
      double proteinPercent = data.proteinPercent;
      boolean isStabilized = data.isStabilized; // データ確定版であるかどうか
      double bmi = data.bmi;
      int bmr = data.bmr;
      double bodyScore = data.bodyScore;

      log2("体重" + weight + "kg");
      log2(String.valueOf(isStabilized));

      // 送信データ作成
      Map<String, Object> weightData = new HashMap<>();
      weightData.put("weight", weight);
      weightData.put("bodyFatPercentage", bodyFatRate);
      weightData.put("subcutaneousFatPercentage", subFatRate);
      weightData.put("visceralBodyFatLevel", visceralFatRate);
      weightData.put("musclePercentage", muscleMass);
      weightData.put("skeletalMusclePercentage", musclePercentage);
      weightData.put("boneMass", boneMass);
      weightData.put("waterRate", moisturePercent);
      weightData.put("bodyAge", physicalAge);
      weightData.put("protein", proteinPercent);
      weightData.put("isStabilized", isStabilized);
      weightData.put("bmi", bmi);
      weightData.put("bmr", bmr);
      weightData.put("bodyScore", bodyScore);

      // データ確定版の各パラメータログ出力
      if (isStabilized) {
        log2("SDK側測定データ確定版");
        log2("体重" + data.weight_kg + "kg");
        log2("体脂肪率" + data.bodyFatPercent + "%");
        log2("皮下脂肪率" + data.subcutaneousFatPercent + "%");
        log2("内臓脂肪レベル" + data.visceralFat);
        log2("筋肉率" + data.musclePercent + "%");
        log2("骨格筋率" + data.smPercent + "%");
        log2("骨量" + data.boneMass + "kg");
        log2("水分率" + data.moisturePercent + "%");
        log2("体年齢" + data.physicalAge + "歳");
        log2("タンパク率" + data.proteinPercent + "%");
      }

      // 測定データ返送
      channel.invokeMethod("receivedWeightData", weightData);
    } catch (Throwable e) {
      // The error code tells Flutter which callback failed: the plain weight callback or the step
      // callback.
      reportError(
              type == DataReceiveType.DataReceiveFuncTypeOnReceive
                      ? "onReceivedDataFailure"
                      : "onReceivedStepDataFailure",
              e.getMessage());
    }
  }

  public final void initSdk() {
    log2("initSdk");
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

  public final void deInitSdk() {
    try {
      log2("deInitSdk");
      // The flag is set only by onInitFinish, so a deInit requested before the SDK reports a
      // successful init is skipped.
      if (!sdkInitialized) {
        log2("SDKが初期化されていません");
        return;
      }
      ICDeviceManager.shared().deInit();
      sdkInitialized = false;
    } catch (Throwable e) {
      reportError("deInitSdkFailure", e.getMessage());
      log2(e.getMessage());
    }
  }

  /**
   * This must run before isBluetoothEnabled, which reads the adapter set here.
   */
  public final void initBluetooth() {
    log2("initBluetooth");
    try {
      bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
      bluetoothAdapter = bluetoothManager.getAdapter();
    } catch (Throwable e) {
      reportError("initBluetoothFailure", e.getMessage());
    }
  }

  public final boolean isLocationEnabled() {
    try {
      LocationManager locationManager =
              (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
      // Below API 28 (P), no location check is made and the method returns true. It also returns
      // true after reporting an exception.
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
      // This depends on initBluetooth having set the adapter. Before that call, the null adapter
      // throws, an error is reported and false is returned.
      result = this.bluetoothAdapter.isEnabled();
    } catch (Throwable e) {
      reportError("isBluetoothEnabledFailure", e.getMessage());
    }

    return result;
  }

  public final void setUserInfo(Map<String, Object> params) {
    log2("setUserInfo");
    try {
      // These casts assume Flutter sends height and age as whole numbers small enough for the
      // standard codec to decode them as Integer.
      Integer height = (Integer) params.get("height");
      Integer age = (Integer) params.get("age");
      String sex = (String) params.get("sex");

      // Only the exact strings "M" and "F" select a sex. Any other value, including null, is sent
      // to the SDK as unknown.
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

      log2("User Info: " + icUserInfo);
    } catch (Throwable e) {
      reportError("setUserInfoFailure", e.getMessage());
    }
  }

  public final void scanDevice2() {
    log2("scanDevice");
    try {
      ICDeviceManager.shared().scanDevice(this);
    } catch (Throwable e) {
      reportError("scanDeviceFailure", e.getMessage());
    }
  }

  public final void stopScan2() {
    log2("stopScan");
    try {
      ICDeviceManager.shared().stopScan();
    } catch (Throwable e) {
      reportError("stopScanFailure", e.getMessage());
    }
  }

  public final void connectDevice(String macAddress) {
    log2("connectDevice");
    // Scanning is stopped before the device is added.
    stopScan2(); // 検索を停止してから接続

    try {
      // This replaces any previously held device, so a later disconnectDevice removes only the
      // most recent one.
      device = new ICDevice();
      device.setMacAddr(macAddress);
      // The result comes back asynchronously through onAddDeviceCallback. The Flutter call has
      // already been answered by then.
      ICDeviceManager.shared()
              .addDevice(device, (ICDevice device, ICConstant.ICAddDeviceCallBackCode code) -> onAddDeviceCallback(device, code));
    } catch (Throwable e) {
      reportError("connectDeviceFailure", e.getMessage());
    }
  }

  public final void disconnectDevice() {
    log2("disconnectDevice");
    // This call is outside the try block, so an exception here goes back to the caller without
    // being reported.
    ICDeviceManager.shared().stopScan(); // スキャンを停止

    // With no device set, there is nothing to remove and no error is reported.
    if (null == device) {
      log2("接続中の体組成計がありません");
      return;
    }
    try {
      ICDeviceManager.shared()
              .removeDevice(device, (ICDevice device, ICConstant.ICRemoveDeviceCallBackCode code) -> onRemoveDeviceCallback(device, code));
    } catch (Throwable e) {
      reportError("disconnectDeviceFailure", e.getMessage());
    }
  }

  /**
   * Logs at INFO through java.util.logging under this class's name.
   */
  public final void log2(String message) {
    Logger logger = Logger.getLogger(WeightPlugin.class.getName());
    logger.log(Level.INFO, message);
  }

  /**
   * This requires a live channel. Message may be empty for fixed error codes, or null when the
   * exception carries no message.
   */
  public final void reportError(String code, String message) {
    Map<String, String> errorData = new HashMap<>();
    errorData.put("code", code);
    errorData.put("message", message);
    channel.invokeMethod("exception", errorData);
  }

  /**
   * The remaining delegate callbacks are required by the interface. They only log and send nothing
   * to Flutter.
   */
  @Override
  public void onReceiveKitchenScaleData(ICDevice device, ICKitchenScaleData data) {
    log2("onReceiveKitchenScaleData");
  }

  @Override
  public void onReceiveKitchenScaleUnitChanged(ICDevice device, ICConstant.ICKitchenScaleUnit unit) {
    log2("onReceiveKitchenScaleUnitChanged");
  }

  @Override
  public void onReceiveRulerData(ICDevice device, ICRulerData data) {
    log2("onReceiveRulerData");
  }

  @Override
  public void onReceiveRulerHistoryData(ICDevice device, ICRulerData data) {
    log2("onReceiveRulerHistoryData");
  }

  @Override
  public void onReceiveRulerUnitChanged(ICDevice device, ICConstant.ICRulerUnit unit) {
    log2("onReceiveRulerUnitChanged");
  }

  @Override
  public void onReceiveRulerMeasureModeChanged(ICDevice device, ICConstant.ICRulerMeasureMode mode) {
    log2("onReceiveRulerMeasureModeChanged");
  }

  @Override
  public void onReceiveSkipData(ICDevice device, ICSkipData data) {
    log2("onReceiveSkipData");
  }

  @Override
  public void onReceiveSkipBattery(ICDevice device, int battery) {
    log2("onReceiveSkipBattery");
  }

  @Override
  public void onReceiveHistorySkipData(ICDevice device, ICSkipData data) {
    log2("onReceiveHistorySkipData");
  }

  @Override
  public void onReceiveConfigWifiResult(ICDevice device, ICConstant.ICConfigWifiState state) {
    log2("onReceiveConfigWifiResult");
  }

  @Override
  public void onReceiveWeightHistoryData(ICDevice device, ICWeightHistoryData data) {
    log2("onReceiveWeightHistoryData");
  }

  @Override
  public void onReceiveDeviceInfo(ICDevice device, ICDeviceInfo deviceInfo) {
    log2("onReceiveDeviceInfo");
  }

  @Override
  public void onReceiveWeightCenterData(ICDevice device, ICWeightCenterData data) {
    log2("onReceiveWeightCenterData");
  }

  @Override
  public void onReceiveDebugData(ICDevice device, int type, Object object) {
    log2("onReceiveDebugData");
  }

  @Override
  public void onReceiveWeightUnitChanged(ICDevice device, ICConstant.ICWeightUnit unit) {
    log2("onReceiveWeightUnitChanged");
  }

  @Override
  public void onReceiveBattery(ICDevice device, int battery) {
    log2("onReceiveBattery");
  }

  @Override
  public void onReceiveUpgradePercent(ICDevice device, ICConstant.ICUpgradeStatus upgradeStatus, int percent) {
    log2("onReceiveUpgradePercent");
  }

  @Override
  public void onReceiveCoordData(ICDevice device, ICCoordData icCoordData) {
    log2("onReceiveCoordData");
  }
}
