package cn.galvilio.icbleprotocol;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.galvilio.icdevicemanager.common.ICCommon;

/**
 * The scales' wire protocol. A frame is AC len type payload… sum, big endian: len counts the
 * bytes of type and payload, sum is their byte sum & 0xFF. The app's command n travels as type
 * 0x80 + n. A frame that does not fit one 20-byte notification is sent segmented: type FF, then
 * the inner package's type and payload, with each notification after the first starting with its
 * segment number (1, 2, …) and the last padded with zeros after the sum.
 *
 * One table of layouts serves decodeData and encodeData both: the raw unsigned fields of each
 * type, then on decoding the derived ones (kg, lb, st and st-lb from grams and precision, the two
 * sides of a balance reading and their percentages). A type with two layouts is told apart by its
 * length when decoding and by the fields given when encoding.
 */
public class ICBleProtocol {
	public enum ICBleProtocolVer {
		ICBleProtocolVerScale,
		ICBleProtocolVerScaleNew,
		ICBleProtocolVerBroadcastScale,
		ICBleProtocolVerAppBoradcast
	}

	public static final int HEADER = 0xAC;
	public static final int SEGMENTED = 0xFF;
	public static final int COMMAND = 0x80;
	public static final int NOTIFICATION_SIZE = 20;

	private static final String LIVE = "weight_g:4 precision:1 kg_scale_division:1 lb_scale_division:1 unit:1 has_temperature:1 temperature:2/10";
	private static final String WEIGHT = "state:1 unit:1 weight_g:4 precision_kg:1 precision_lb:1 kg_scale_division:1 lb_scale_division:1 dianji:1 supportZx:1 supportPh:1 supportHr:1 has_temperature:1";
	private static final String BALANCE = "weight_g_l:4 weight_g_r:4 precision:1 kg_scale_division:1 lb_scale_division:1";
	private static final String IMPEDANCE = "type:2 state:1@data unit:1@data adc:2/1@data";
	private static final String HISTORY = "time:4 weight_g:4 precision_kg:1 precision_lb:1 kg_scale_division:1 lb_scale_division:1 unit:1 dianji:1 bfaType:1 hr:1 adc:2/1";

	// Field specs: name:bytes, "/scale" for a Double (raw / scale), "x" for hex text, "@group" for
	// a field of a nested map.
	private static final Object[][] TABLE = {
			{0xCC, "type:1 state:1"},
			{0x05, "point_src:1 point_kg:1 point_lb:1 point_st:1"},
			{0x07, "state:1 weight:2 temp:2/10 has_temperature:1"},
			{0x10, ""},
			{0x01, "adc:2/1 bmi:2/10 fatRate:2/10 subcutaneousFat:2/10 visceralFat:2/10 muscle:2/10 bmr:2/1 boneMass:2/10 moisture:2/10 physicalAge:1 proteinRate:2/10"},
			{0xAE, LIVE}, {0xCE, LIVE}, {0xAA, LIVE}, {0xCA, LIVE},
			{0xA9, "weight_g:4 precision:1 kg_scale_division:1 lb_scale_division:1 unit:1 temperature:2/10"},
			{0xAD, WEIGHT}, {0xA5, WEIGHT},
			{0xA0, BALANCE}, {0xC0, BALANCE}, {0xA4, BALANCE}, {0xC4, BALANCE},
			{0xAB, IMPEDANCE}, {0xCB, IMPEDANCE},
			{0xA6, "unit:1 bfaType:1 hr:1 adc:2/1 adc1:2/1"},
			{0xAF, "unit:1 hr:1 adc:2/1"},
			{0xA8, HISTORY + " " + BALANCE.replace(" ", "@center ") + "@center"},
			{0xA8, HISTORY},
			// The app's commands: history, unit advertisement, user, time, unit, point info, time.
			{COMMAND | 1, "device_type:1"},
			{COMMAND | 1, "mac:6x type:1 unit:1"},
			{COMMAND | 2, "device_type:1 user_index:1 sex:1 age:1 height:2"},
			{COMMAND | 3, "device_type:1 time:4"},
			{COMMAND | 4, "device_type:1 unit:1"},
			{COMMAND | 5, "device_type:1"},
			{COMMAND | 6, "device_type:1 time:4"},
	};

	private static final class Field {
		String name;
		int size;
		double scale;
		boolean hex;
		String group;
	}

	private byte[] buffer = new byte[0];

	// Every version reads the same table; the version asks for no other behaviour.
	public static ICBleProtocol create(ICBleProtocolVer version) {
		return new ICBleProtocol();
	}

	/**
	 * Buffers notified bytes until they hold a whole frame. A first byte other than AC drops the
	 * buffer (Error); too few bytes wait (Imperfect); a bad sum is VerifyError; else the frame is
	 * Perfect. What follows a whole frame in the buffer is padding and dropped.
	 */
	public ICBleProtocolPacketData addData(byte[] data) {
		byte[] joined = Arrays.copyOf(buffer, buffer.length + data.length);
		System.arraycopy(data, 0, joined, buffer.length, data.length);
		buffer = joined;
		if ((buffer[0] & 0xFF) != HEADER) {
			buffer = new byte[0];
			return new ICBleProtocolPacketData(ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusError, null);
		}
		if (buffer.length < 2 || buffer.length < (buffer[1] & 0xFF) + 3) {
			return new ICBleProtocolPacketData(ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusImperfect, null);
		}
		byte[] frame = Arrays.copyOf(buffer, (buffer[1] & 0xFF) + 3);
		buffer = new byte[0];
		if (sum(frame, 2, frame.length - 1) != (frame[frame.length - 1] & 0xFF)) {
			return new ICBleProtocolPacketData(ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusVerifyError, frame);
		}
		return new ICBleProtocolPacketData(ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusPerfect, frame);
	}

	/** The packages of a whole frame, each a map with its package_type; empty for an unknown one. */
	public List<Map<String, Object>> decodeData(byte[] frame, int flag) {
		List<Map<String, Object>> packages = new ArrayList<>();
		if (frame == null || frame.length < 4) {
			return packages;
		}
		int type = frame[2] & 0xFF;
		byte[] payload = Arrays.copyOfRange(frame, 3, Math.min(frame.length - 1, (frame[1] & 0xFF) + 2));
		if (type == SEGMENTED) {
			ByteArrayOutputStream inner = new ByteArrayOutputStream();
			for (int i = 0; i < payload.length; i++) {
				if ((i + 3) % NOTIFICATION_SIZE != 0) {
					inner.write(payload[i]);
				}
			}
			byte[] bytes = inner.toByteArray();
			if (bytes.length == 0) {
				return packages;
			}
			type = bytes[0] & 0xFF;
			payload = Arrays.copyOfRange(bytes, 1, bytes.length);
		}
		for (Object[] row : TABLE) {
			List<Field> fields = fields((String) row[1]);
			if ((Integer) row[0] != type || size(fields) != payload.length) {
				continue;
			}
			Map<String, Object> map = new HashMap<>();
			map.put("package_type", type);
			int offset = 0;
			for (Field field : fields) {
				long raw = 0;
				for (int i = 0; i < field.size; i++) {
					raw = (raw << 8) | (payload[offset + i] & 0xFF);
				}
				Object value = field.hex ? ICCommon.byte2hex(Arrays.copyOfRange(payload, offset, offset + field.size))
						: field.scale > 0 ? (Object) (raw / field.scale) : (Object) (int) raw;
				target(map, field.group).put(field.name, value);
				offset += field.size;
			}
			derive(map);
			for (Object value : map.values()) {
				if (value instanceof Map) {
					derive((Map<String, Object>) value);
				}
			}
			packages.add(map);
			break;
		}
		return packages;
	}

	/**
	 * Encodes the app's command n (n > 0) from params, or with n = 0 the package that params'
	 * package_type names (the scale's side). Returns the frame as 20-byte notifications.
	 */
	public List<byte[]> encodeData(Map<String, Object> params, int n) {
		int type = n > 0 ? COMMAND | n : (Integer) params.get("package_type");
		for (Object[] row : TABLE) {
			List<Field> fields = fields((String) row[1]);
			if ((Integer) row[0] != type || !has(params, fields)) {
				continue;
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			body.write(type);
			for (Field field : fields) {
				Object value = field.group == null ? params.get(field.name)
						: ((Map<?, ?>) params.get(field.group)).get(field.name);
				if (field.hex) {
					String text = (String) value;
					for (int i = 0; i < field.size; i++) {
						body.write(Integer.parseInt(text.substring(i * 2, i * 2 + 2), 16));
					}
					continue;
				}
				long raw = field.scale > 0 ? Math.round(((Number) value).doubleValue() * field.scale) : ((Number) value).longValue();
				for (int i = field.size - 1; i >= 0; i--) {
					body.write((int) (raw >> (8 * i)));
				}
			}
			return notifications(body.toByteArray());
		}
		throw new IllegalArgumentException("no layout for type " + type + " with " + params.keySet());
	}

	private static List<byte[]> notifications(byte[] body) {
		boolean segmented = body.length + 3 > NOTIFICATION_SIZE;
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(HEADER);
		frame.write(0);
		if (segmented) {
			frame.write(SEGMENTED);
		}
		int segment = 1;
		for (byte b : body) {
			if (segmented && frame.size() % NOTIFICATION_SIZE == 0) {
				frame.write(segment++);
			}
			frame.write(b);
		}
		if (segmented && frame.size() % NOTIFICATION_SIZE == 0) {
			frame.write(segment);
		}
		byte[] bytes = Arrays.copyOf(frame.toByteArray(), frame.size() + 1);
		bytes[1] = (byte) (bytes.length - 3);
		bytes[bytes.length - 1] = (byte) sum(bytes, 2, bytes.length - 1);
		if (segmented) {
			bytes = Arrays.copyOf(bytes, (bytes.length + NOTIFICATION_SIZE - 1) / NOTIFICATION_SIZE * NOTIFICATION_SIZE);
		}
		List<byte[]> list = new ArrayList<>();
		for (int i = 0; i < bytes.length; i += NOTIFICATION_SIZE) {
			list.add(Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + NOTIFICATION_SIZE)));
		}
		return list;
	}

	// Weights in kg, lb, st and st-lb from grams, for the whole and for each side of a balance.
	private static void derive(Map<String, Object> map) {
		if (map.containsKey("weight_g")) {
			Integer precision = (Integer) map.get("precision");
			int precisionKg = precision != null ? precision : (Integer) map.get("precision_kg");
			int precisionLb = precision != null ? precision : (Integer) map.get("precision_lb");
			weights(map, "", (Integer) map.get("weight_g"), precisionKg, precisionLb);
		}
		if (map.containsKey("weight_g_l")) {
			int left = (Integer) map.get("weight_g_l");
			int right = (Integer) map.get("weight_g_r");
			int precision = (Integer) map.get("precision");
			weights(map, "_l", left, precision, precision);
			weights(map, "_r", right, precision, precision);
			double percentLeft = left + right == 0 ? 0 : round(left * 100.0 / (left + right), 1);
			map.put("weight_percent_l", percentLeft);
			map.put("weight_percent_r", left + right == 0 ? 0.0 : round(100 - percentLeft, 1));
		}
	}

	private static void weights(Map<String, Object> map, String side, int grams, int precisionKg, int precisionLb) {
		double lb = ICCommon.kg2lb(grams / 1000.0, precisionLb);
		int st = (int) (lb / 14);
		map.put("weight_kg" + side, round(grams / 1000.0, precisionKg));
		map.put("weight_lb" + side, lb);
		map.put("weight_st" + side, st);
		map.put("weight_st_lb" + side, round(lb - st * 14, precisionLb));
	}

	private static double round(double value, int precision) {
		double scale = Math.pow(10, precision);
		return Math.round(value * scale) / scale;
	}

	private static int sum(byte[] bytes, int from, int to) {
		int sum = 0;
		for (int i = from; i < to; i++) {
			sum += bytes[i] & 0xFF;
		}
		return sum & 0xFF;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> target(Map<String, Object> map, String group) {
		if (group == null) {
			return map;
		}
		if (!map.containsKey(group)) {
			map.put(group, new HashMap<String, Object>());
		}
		return (Map<String, Object>) map.get(group);
	}

	private static boolean has(Map<String, Object> params, List<Field> fields) {
		for (Field field : fields) {
			Object holder = field.group == null ? params : params.get(field.group);
			if (!(holder instanceof Map) || !((Map<?, ?>) holder).containsKey(field.name)) {
				return false;
			}
		}
		return true;
	}

	private static int size(List<Field> fields) {
		int size = 0;
		for (Field field : fields) {
			size += field.size;
		}
		return size;
	}

	private static List<Field> fields(String spec) {
		List<Field> fields = new ArrayList<>();
		for (String text : spec.trim().split(" +")) {
			if (text.isEmpty()) {
				continue;
			}
			Field field = new Field();
			String[] grouped = text.split("@");
			field.group = grouped.length > 1 ? grouped[1] : null;
			String[] named = grouped[0].split(":");
			field.name = named[0];
			String size = named[1];
			field.hex = size.endsWith("x");
			String[] scaled = size.replace("x", "").split("/");
			field.size = Integer.parseInt(scaled[0]);
			field.scale = scaled.length > 1 ? Double.parseDouble(scaled[1]) : 0;
			fields.add(field);
		}
		return fields;
	}
}
