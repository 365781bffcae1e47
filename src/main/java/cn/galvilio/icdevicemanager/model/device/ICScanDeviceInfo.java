package cn.galvilio.icdevicemanager.model.device;

import cn.galvilio.icdevicemanager.model.other.ICConstant;

// A scale seen in an advertisement: type, sub type, communication type and protocol family
// (the device flag) are the first four bytes of its manufacturer data.
public class ICScanDeviceInfo {
	public String name;
	public String macAddr;
	public int rssi;
	public ICConstant.ICDeviceType type;
	public int deviceSubType;
	public ICConstant.ICDeviceCommunicationType communication_type;
	public int deviceFlag;

	public String getName() {
		return name;
	}

	public String getMacAddr() {
		return macAddr;
	}

	public int getRssi() {
		return rssi;
	}

	public void setRssi(int rssi) {
		this.rssi = rssi;
	}

	public int getDeviceFlag() {
		return deviceFlag;
	}

	public ICConstant.ICDeviceType getType() {
		return type;
	}

	public ICConstant.ICDeviceSubType getSubType() {
		ICConstant.ICDeviceSubType[] subTypes = ICConstant.ICDeviceSubType.values();
		return subTypes[Math.min(deviceSubType, subTypes.length - 1)];
	}

	public ICConstant.ICDeviceCommunicationType getCommunicationType() {
		return communication_type;
	}
}
