/*
 * Receives each scanned device's advertisement details from the manager.
 */
package cn.galvilio.icdevicemanager.callback;

import cn.galvilio.icdevicemanager.model.device.ICScanDeviceInfo;

public interface ICScanDeviceDelegate {
	void onScanResult(ICScanDeviceInfo deviceInfo);
}
