/*
 * Names the two kinds of BLE write: one with a response and one without.
 */
package cn.galvilio.icdevicemanager.notify.ble.model.publish;

public class ICBlePWriteDataModel {
	public enum ICBlePWriteDataType {
		ICBlePWriteDataTypeWriteWithResponse,
		ICBlePWriteDataTypeWriteWithoutResponse
	}
}
