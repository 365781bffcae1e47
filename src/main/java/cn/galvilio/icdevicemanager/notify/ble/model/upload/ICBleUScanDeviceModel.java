package cn.galvilio.icdevicemanager.notify.ble.model.upload;

// An advertisement of a worker's device: the manufacturer data after its four device bytes.
public class ICBleUScanDeviceModel extends ICBleUBaseModel {
	public byte[] manfactureData;
}
