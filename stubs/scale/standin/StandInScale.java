// Stand-in for a Bluetooth scale (a device, not rebuilt), compiled with the tests' class path. It
// drives Robolectric's Bluetooth shadows: advertises (four device bytes, then for broadcast scales
// one frame, in manufacturer data; connectable scales also list service FFB0), accepts the GATT
// connection with FFB0 (write FFB1, notify FFB2), sends notifications, acks each command it is written with 0xCC {type: the command's number,
// state: 1}, records what the app wrote
// and reads what the app advertised. Its frames come from the project's own encoder.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import cn.galvilio.icbleprotocol.ICBleProtocol;

public class StandInScale {
  public static final UUID SERVICE = UUID.fromString("0000FFB0-0000-1000-8000-00805F9B34FB");
  public static final UUID WRITE = UUID.fromString("0000FFB1-0000-1000-8000-00805F9B34FB");
  public static final UUID NOTIFY = UUID.fromString("0000FFB2-0000-1000-8000-00805F9B34FB");
  public static final UUID NOTIFY_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

  private final BluetoothAdapter adapter;
  private final BluetoothDevice device;
  private final String name;
  private final byte[] deviceBytes;
  private final boolean connectable;
  private final ICBleProtocol codec = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerScale);
  private final List<byte[]> written = new ArrayList<>();
  private BluetoothGatt gatt;
  private BluetoothGattCharacteristic notify;

  /**
   * type, subType and communicationType are ICConstant's ordinals; family is ICDeviceManager's
   * protocol family. writeProperty is the write characteristic's property (PROPERTY_WRITE, or
   * PROPERTY_WRITE_NO_RESPONSE).
   */
  public StandInScale(BluetoothAdapter adapter, String mac, String name, int type, int subType,
      int communicationType, int family, int writeProperty) {
    this.adapter = adapter;
    this.device = adapter.getRemoteDevice(mac);
    this.name = name;
    this.deviceBytes = new byte[] {(byte) type, (byte) subType, (byte) communicationType, (byte) family};
    this.connectable = communicationType == 1;
    shadowOf(device).setGattConnectionInterceptor(g -> accept(g, writeProperty));
  }

  private void accept(BluetoothGatt g, int writeProperty) {
    BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE, writeProperty, BluetoothGattCharacteristic.PERMISSION_WRITE);
    notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    notify.addDescriptor(new BluetoothGattDescriptor(NOTIFY_DESCRIPTOR, BluetoothGattDescriptor.PERMISSION_WRITE));
    service.addCharacteristic(write);
    service.addCharacteristic(notify);
    shadowOf(g).addDiscoverableService(service);
    shadowOf(g).allowCharacteristicNotification(notify);
    final BluetoothGattCallback app = shadowOf(g).getGattCallback();
    shadowOf(g).setGattCallback(new BluetoothGattCallback() {
      @Override
      public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        app.onConnectionStateChange(gatt, status, newState);
      }

      @Override
      public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        app.onServicesDiscovered(gatt, status);
      }

      @Override
      public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        app.onDescriptorWrite(gatt, descriptor, status);
      }

      @Override
      public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        written.add(characteristic.getValue().clone());
        for (Map<String, Object> command : codec.decodeData(characteristic.getValue(), 0)) {
          send(pkg(0xCC, "type", (Integer) command.get("package_type") & 0x7F, "state", 1));
        }
        app.onCharacteristicWrite(gatt, characteristic, status);
      }

      @Override
      public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        app.onCharacteristicChanged(gatt, characteristic, value);
      }
    });
    gatt = g;
    shadowOf(g).notifyConnection(device.getAddress());
  }

  /** A package of the scale's: its type and raw fields, as the protocol's table names them. */
  public static Map<String, Object> pkg(int type, Object... keysAndValues) {
    Map<String, Object> map = new HashMap<>();
    map.put("package_type", type);
    for (int i = 0; i < keysAndValues.length; i += 2) {
      map.put((String) keysAndValues[i], keysAndValues[i + 1]);
    }
    return map;
  }

  /** One advertisement to every running scan; a broadcast scale's carries the package's frame. */
  public void advertise(Map<String, Object> pkg) {
    ByteArrayOutputStream manufacturer = new ByteArrayOutputStream();
    manufacturer.write(0x34);
    manufacturer.write(0x12);
    manufacturer.write(deviceBytes, 0, deviceBytes.length);
    if (pkg != null) {
      byte[] frame = codec.encodeData(pkg, 0).get(0);
      manufacturer.write(frame, 0, frame.length);
    }
    ByteArrayOutputStream record = new ByteArrayOutputStream();
    record.write(new byte[] {2, 0x01, 0x06}, 0, 3);
    if (connectable) {
      record.write(new byte[] {3, 0x03, (byte) 0xB0, (byte) 0xFF}, 0, 4);
    }
    record.write(name.length() + 1);
    record.write(0x09);
    record.write(name.getBytes(), 0, name.length());
    record.write(manufacturer.size() + 1);
    record.write(0xFF);
    record.write(manufacturer.toByteArray(), 0, manufacturer.size());
    ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), -60, 0L);
    for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
      callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
    }
  }

  /** Sends a package as notifications on FFB2, one per 20-byte piece of its frame. */
  public void send(Map<String, Object> pkg) {
    for (byte[] notification : codec.encodeData(pkg, 0)) {
      shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify, notification);
    }
  }

  /** Sends raw bytes as one notification. */
  public void sendRaw(byte[] notification) {
    shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify, notification);
  }

  /** The commands the app wrote so far, decoded; each has its package_type (0x80 + command). */
  public List<Map<String, Object>> written() {
    List<Map<String, Object>> commands = new ArrayList<>();
    for (byte[] bytes : written) {
      commands.addAll(codec.decodeData(bytes, 0));
    }
    return commands;
  }

  /** The command the app advertised last, decoded, or null. */
  public Map<String, Object> advertised() {
    AdvertiseData data = shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData();
    if (data == null || data.getManufacturerSpecificData().size() == 0) {
      return null;
    }
    List<Map<String, Object>> commands = codec.decodeData(data.getManufacturerSpecificData().valueAt(0), 0);
    return commands.isEmpty() ? null : commands.get(0);
  }

  public boolean isConnected() {
    return gatt != null && shadowOf(gatt).isConnected() && !shadowOf(gatt).isClosed();
  }

  /** Android switching Bluetooth: the adapter's state and its ACTION_STATE_CHANGED broadcast. */
  public static void switchBluetooth(android.content.Context context, BluetoothAdapter adapter, boolean on) {
    shadowOf(adapter).setEnabled(on);
    context.sendBroadcast(new android.content.Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
        .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
  }

  /** The scale goes out of range. */
  public void disconnect() {
    shadowOf(gatt).notifyDisconnection(device.getAddress());
  }
}
