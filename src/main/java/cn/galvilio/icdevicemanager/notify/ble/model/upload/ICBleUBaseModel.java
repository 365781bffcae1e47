/*
 * Base class that the upload models extend. Its one enum ties the write property to Android's
 * BluetoothGattCharacteristic.PROPERTY_WRITE bit, and getValue returns that bit.
 */
package cn.galvilio.icdevicemanager.notify.ble.model.upload;

import android.bluetooth.BluetoothGattCharacteristic;

public class ICBleUBaseModel {
	// Values are Android's characteristic property bits.
	public enum ICBleCharacteristicProperty {
		ICBleCharacteristicPropertyWrite(BluetoothGattCharacteristic.PROPERTY_WRITE);

		private final int value;

		ICBleCharacteristicProperty(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}
}
