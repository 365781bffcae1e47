/*
 * Names the kinds of event a worker uploads: connected, disconnected and data.
 */
package cn.galvilio.icdevicemanager.notify.worker;

public class ICWUploadEvent {
	public enum ICWUploadEventType {
		ICWUploadEventTypeConnected,
		ICWUploadEventTypeDisConnected,
		ICWUploadEventTypeUploadData
	}
}
