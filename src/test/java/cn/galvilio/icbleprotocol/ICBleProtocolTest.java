/*
 * Round-trips maps through the new-scale codec. encodeData turns a map and a type into
 * notification frames, addData reassembles incoming bytes and checks them, and decodeData turns a
 * whole frame back into maps with derived fields added. The codec keeps partial frames between
 * addData calls, so the calls within a test depend on their order.
 */
package cn.galvilio.icbleprotocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import cn.galvilio.icbleprotocol.ICBleProtocolPacketData.ICBlePacketStatus;

public class ICBleProtocolTest {
  /**
   * JUnit makes a new test object for each test, so each test starts with an empty codec buffer.
   */
  final ICBleProtocol codec = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerScaleNew);

  /**
   * Keeps the low eight bits of each int, so frames can be written as 0xAC instead of (byte) 0xAC.
   */
  static byte[] bytes(int... values) {
    byte[] bytes = new byte[values.length];
    for (int i = 0; i < values.length; i++) {
      bytes[i] = (byte) values[i];
    }
    return bytes;
  }

  /**
   * Builds a map from alternating keys and values. Keys must be strings, a repeated key keeps its
   * last value, and an odd count fails on the missing value.
   */
  static Map<String, Object> map(Object... keysAndValues) {
    Map<String, Object> map = new HashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      map.put((String) keysAndValues[i], keysAndValues[i + 1]);
    }
    return map;
  }

  @Test
  public void aCommandIsOneFrameOfTypeAndPayloadWithLengthAndSum() {
    // A frame is 0xAC, then a length counting the type and payload bytes, then the type byte, the
    // payload, and the low byte of the sum of type and payload. Here type 4 gives 0x84, length 3,
    // and sum 0x84 + 0x20 + 0x01 = 0xA5.
    List<byte[]> unit = codec.encodeData(map("device_type", 0x20, "unit", 1), 4);
    assertEquals(1, unit.size());
    assertArrayEquals(bytes(0xAC, 0x03, 0x84, 0x20, 0x01, 0xA5), unit.get(0));
    // The MAC string becomes six bytes, followed by the type and the unit. The sum 0x81 + 0xC8 +
    // 0x47 + 0x8C + 0x01 + 0x01 + 0x02 = 0x220 keeps only its low byte, 0x20.
    List<byte[]> advertisement = codec.encodeData(map("mac", "C8478C000001", "type", 1, "unit", 2), 1);
    assertArrayEquals(bytes(0xAC, 0x09, 0x81, 0xC8, 0x47, 0x8C, 0x00, 0x00, 0x01, 0x01, 0x02, 0x20), advertisement.get(0));
    Map<String, Object> decoded = codec.decodeData(advertisement.get(0), 0).get(0);
    assertEquals("C8478C000001", decoded.get("mac"));
    assertEquals(2, decoded.get("unit"));
  }

  @Test
  public void addDataBuffersUntilTheFrameIsWholeAndRejectsBadHeadersAndSums() {
    byte[] frame = codec.encodeData(map("device_type", 0x20, "time", 1_700_000_000), 6).get(0);
    // Four bytes are not yet a whole frame, so addData buffers them and reports Imperfect; the
    // remaining bytes then complete it.
    assertEquals(ICBlePacketStatus.ICBlePacketStatusImperfect, codec.addData(Arrays.copyOf(frame, 4)).status);
    ICBleProtocolPacketData whole = codec.addData(Arrays.copyOfRange(frame, 4, frame.length));
    assertEquals(ICBlePacketStatus.ICBlePacketStatusPerfect, whole.status);
    assertEquals(1_700_000_000, codec.decodeData(whole.data, 0).get(0).get("time"));

    // Bytes without the header are rejected with null data. The next whole frame is still
    // accepted, so the rejected bytes are not left in the buffer ahead of it.
    ICBleProtocolPacketData error = codec.addData(bytes(0x01, 0xAC, 0x02));
    assertEquals(ICBlePacketStatus.ICBlePacketStatusError, error.status);
    assertNull(error.data);
    assertEquals(ICBlePacketStatus.ICBlePacketStatusPerfect, codec.addData(frame).status);

    byte[] corrupt = frame.clone();
    // Bumping the last byte breaks the sum, which gives VerifyError rather than Error; a good
    // frame sent afterwards still passes.
    corrupt[corrupt.length - 1]++;
    assertEquals(ICBlePacketStatus.ICBlePacketStatusVerifyError, codec.addData(corrupt).status);
    assertEquals(ICBlePacketStatus.ICBlePacketStatusPerfect, codec.addData(frame).status);
  }

  @Test
  public void aLongPackageIsSegmentedWithNumberedContinuationsAndDecodesWhole() {
    Map<String, Object> history = map("package_type", 0xA8, "time", 1_700_000_000, "weight_g", 72_450,
        "precision_kg", 1, "precision_lb", 1, "kg_scale_division", 1, "lb_scale_division", 1, "unit", 0,
        "dianji", 1, "bfaType", 0, "hr", 72, "adc", 512.0,
        "center", map("weight_g_l", 36_000, "weight_g_r", 36_450, "precision", 1, "kg_scale_division", 1, "lb_scale_division", 1));
    // This package is too long for one notification. The first notification carries 0xFF in the
    // type position, and the continuation starts with its number, 1, and is 20 bytes long.
    List<byte[]> notifications = codec.encodeData(history, 0);
    assertEquals(2, notifications.size());
    assertEquals(0xFF, notifications.get(0)[2] & 0xFF);
    assertEquals(20, notifications.get(1).length);
    assertEquals(1, notifications.get(1)[0]);

    // The first notification alone is only buffered; the second completes the package, and
    // decodeData reads it whole.
    codec.addData(notifications.get(0));
    Map<String, Object> decoded = codec.decodeData(codec.addData(notifications.get(1)).data, 0).get(0);
    assertEquals(0xA8, decoded.get("package_type"));
    assertEquals(72, decoded.get("hr"));
    assertEquals(512.0, decoded.get("adc"));
    // 72450 g reads as 72.5 kg at precision 1. 159.7 lb splits into 11 st (154 lb) and 5.7 lb, and
    // that remainder is compared with a tolerance because it is a derived double.
    assertEquals(72.5, decoded.get("weight_kg"));
    assertEquals(159.7, decoded.get("weight_lb"));
    assertEquals(11, decoded.get("weight_st"));
    assertEquals(5.7, (double) decoded.get("weight_st_lb"), 1e-9);
    Map<?, ?> center = (Map<?, ?>) decoded.get("center");
    // Each side converts like the total, so 36450 g gives 36.5 kg. The percentages are each side
    // over the sum: 36000 / 72450 is 49.7 %, leaving 50.3 %.
    assertEquals(36.0, center.get("weight_kg_l"));
    assertEquals(36.5, center.get("weight_kg_r"));
    assertEquals(49.7, center.get("weight_percent_l"));
    assertEquals(50.3, center.get("weight_percent_r"));
  }

  @Test
  public void nestedMapsTenthsAndUnknownTypesDecodeAsTheWorkersReadThem() {
    // A nested data map is encoded inside the package, and a two-byte type such as 0xA001 comes
    // back whole.
    byte[] impedance = codec.encodeData(map("package_type", 0xCB, "type", 0xA001,
        "data", map("state", 1, "unit", 0, "adc", 500.0)), 0).get(0);
    Map<String, Object> decoded = codec.decodeData(impedance, 0).get(0);
    assertEquals(0xA001, decoded.get("type"));
    assertEquals(500.0, ((Map<?, ?>) decoded.get("data")).get("adc"));

    // A temperature given as a double keeps its tenth, 36.6.
    byte[] raw = codec.encodeData(map("package_type", 0x07, "state", 2, "weight", 7236, "temp", 36.6, "has_temperature", 1), 0).get(0);
    assertEquals(36.6, codec.decodeData(raw, 0).get(0).get("temp"));

    // This frame is well formed, with a correct sum (0x55 + 0x01 = 0x56), but its type is unknown
    // to the codec, so it decodes to an empty list instead of an error.
    assertTrue(codec.decodeData(bytes(0xAC, 0x02, 0x55, 0x01, 0x56), 0).isEmpty());
  }
}
