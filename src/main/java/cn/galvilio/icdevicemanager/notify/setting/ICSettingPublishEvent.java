/*
 * Names the setting events that can be published; only one exists, setting the scale unit.
 */
package cn.galvilio.icdevicemanager.notify.setting;

public class ICSettingPublishEvent {
	public enum ICSettingPublishCode {
		ICSettingPublishCodeSetScaleUnit
	}
}
