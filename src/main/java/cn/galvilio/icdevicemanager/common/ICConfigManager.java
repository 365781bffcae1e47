package cn.galvilio.icdevicemanager.common;

public class ICConfigManager {
	private static final ICConfigManager instance = new ICConfigManager();

	// Fills a test impedance for type 0xFE packages; off.
	public boolean is_fill_adc = false;

	public static ICConfigManager shared() {
		return instance;
	}
}
