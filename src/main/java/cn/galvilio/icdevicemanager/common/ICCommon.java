package cn.galvilio.icdevicemanager.common;

import java.util.List;
import java.util.Map;

import cn.galvilio.icdevicemanager.model.other.ICConstant;

public class ICCommon {
	public static final double LB_PER_KG = 2.2046226;

	// Kilograms to pounds, rounded half up to the given number of decimals.
	public static double kg2lb(double kg, int precision) {
		double scale = Math.pow(10, precision);
		return Math.round(kg * LB_PER_KG * scale) / scale;
	}

	public static String byte2hex(byte[] data) {
		if (data == null) {
			return "";
		}
		StringBuilder text = new StringBuilder();
		for (byte b : data) {
			text.append(String.format("%02X", b & 0xFF));
		}
		return text.toString();
	}

	// Decoded packages as text, one map after another.
	public static String convertArrayToString(List<Map<String, Object>> list) {
		StringBuilder text = new StringBuilder("[");
		for (Map<String, Object> map : list) {
			if (text.length() > 1) {
				text.append(", ");
			}
			text.append(map);
		}
		return text.append("]").toString();
	}

	public static ICConstant.ICBFAType getDefaultBFAType() {
		return ICConstant.ICBFAType.ICBFATypeWLA01;
	}

	// The type with the given value, or the default for an unknown one.
	public static ICConstant.ICBFAType getBFAType(int value) {
		for (ICConstant.ICBFAType type : ICConstant.ICBFAType.values()) {
			if (type.getValue() == value) {
				return type;
			}
		}
		return getDefaultBFAType();
	}
}
