/*
 * Reports the outcome of removing a device, together with the device itself.
 */
package cn.galvilio.icdevicemanager.callback;

import cn.galvilio.icdevicemanager.model.device.ICDevice;
import cn.galvilio.icdevicemanager.model.other.ICConstant;

public interface ICRemoveDeviceCallBack {
	void onCallBack(ICDevice device, ICConstant.ICRemoveDeviceCallBackCode code);
}
