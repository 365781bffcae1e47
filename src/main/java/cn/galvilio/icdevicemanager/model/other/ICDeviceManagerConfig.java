package cn.galvilio.icdevicemanager.model.other;

import android.content.Context;

public class ICDeviceManagerConfig {
	// Must be set before ICDeviceManager.initMgrWithConfig.
	public Context context;
}
