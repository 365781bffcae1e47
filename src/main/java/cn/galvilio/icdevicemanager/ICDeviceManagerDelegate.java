/*
 * Callback contract an app implements to receive the SDK's output. It covers the initialisation
 * result and Bluetooth adapter state, then, for each ICDevice, connection changes and
 * measurements. Weight readings arrive in several forms: live weight, step-by-step progress,
 * left/right balance, stored history and unit changes. Kitchen scales, rulers and skipping ropes
 * each have a parallel group, and device-level callbacks carry info, battery, debug output and
 * upgrade progress.
 */
package cn.galvilio.icdevicemanager;

import cn.galvilio.icdevicemanager.model.data.ICCoordData;
import cn.galvilio.icdevicemanager.model.data.ICKitchenScaleData;
import cn.galvilio.icdevicemanager.model.data.ICRulerData;
import cn.galvilio.icdevicemanager.model.data.ICSkipData;
import cn.galvilio.icdevicemanager.model.data.ICWeightCenterData;
import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.data.ICWeightHistoryData;
import cn.galvilio.icdevicemanager.model.device.ICDevice;
import cn.galvilio.icdevicemanager.model.device.ICDeviceInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;

// What the manager reports. Callbacks of device kinds that no worker here feeds are declared only.
public interface ICDeviceManagerDelegate {
	void onInitFinish(boolean bSuccess);

	void onBleState(ICConstant.ICBleState state);

	void onDeviceConnectionChanged(ICDevice device, ICConstant.ICDeviceConnectState state);

	void onReceiveWeightData(ICDevice device, ICWeightData data);

	/**
	 * data is typed only as Object, so an implementation must cast it according to step before
	 * use.
	 */
	void onReceiveMeasureStepData(ICDevice device, ICConstant.ICMeasureStep step, Object data);

	void onReceiveWeightCenterData(ICDevice device, ICWeightCenterData data);

	void onReceiveWeightHistoryData(ICDevice device, ICWeightHistoryData data);

	void onReceiveWeightUnitChanged(ICDevice device, ICConstant.ICWeightUnit unit);

	void onReceiveKitchenScaleData(ICDevice device, ICKitchenScaleData data);

	void onReceiveKitchenScaleUnitChanged(ICDevice device, ICConstant.ICKitchenScaleUnit unit);

	void onReceiveRulerData(ICDevice device, ICRulerData data);

	void onReceiveRulerHistoryData(ICDevice device, ICRulerData data);

	void onReceiveRulerUnitChanged(ICDevice device, ICConstant.ICRulerUnit unit);

	void onReceiveRulerMeasureModeChanged(ICDevice device, ICConstant.ICRulerMeasureMode mode);

	void onReceiveSkipData(ICDevice device, ICSkipData data);

	void onReceiveSkipBattery(ICDevice device, int battery);

	void onReceiveHistorySkipData(ICDevice device, ICSkipData data);

	void onReceiveConfigWifiResult(ICDevice device, ICConstant.ICConfigWifiState state);

	void onReceiveDeviceInfo(ICDevice device, ICDeviceInfo deviceInfo);

	/**
	 * object is untyped; how to read it depends on the int type passed alongside.
	 */
	void onReceiveDebugData(ICDevice device, int type, Object object);

	void onReceiveBattery(ICDevice device, int battery);

	/**
	 * percent travels with the status, so the status decides how to read the percentage.
	 */
	void onReceiveUpgradePercent(ICDevice device, ICConstant.ICUpgradeStatus upgradeStatus, int percent);

	void onReceiveCoordData(ICDevice device, ICCoordData data);
}
