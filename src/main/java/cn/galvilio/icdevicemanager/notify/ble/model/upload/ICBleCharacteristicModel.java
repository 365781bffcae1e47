package cn.galvilio.icdevicemanager.notify.ble.model.upload;

// A GATT characteristic as the workers see it: its UUID and Android's property bits.
public class ICBleCharacteristicModel extends ICBleUBaseModel {
	public String characteristic;
	public int property;
}
