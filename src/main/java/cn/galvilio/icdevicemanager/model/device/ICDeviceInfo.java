package cn.galvilio.icdevicemanager.model.device;

// Device information that no worker here reports; the delegate only declares its callback.
public class ICDeviceInfo {
}
