package cn.galvilio.icdevicemanager.model.data;

// Data of a device kind that no worker here feeds; the delegate only declares its callbacks.
public class ICRulerData {
}
