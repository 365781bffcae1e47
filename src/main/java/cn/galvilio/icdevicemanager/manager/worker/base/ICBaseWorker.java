/*
 * A subclass drives its device by calling the protected helpers in GATT order (connect,
 * discoverServices, discoverCharacteristics, setNotify, writeData) and by reacting in the on…
 * methods, which ignore everything by default. attach must come first, because it stores the
 * context, adapter and delegate that the helpers use. The gatt field is the one connection all
 * helpers share; connect sets it and only dealloc clears it. stop disconnects and reports the
 * worker over once, and dealloc then withdraws the scan request and closes the connection.
 */
package cn.galvilio.icdevicemanager.manager.worker.base;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import cn.galvilio.icdevicemanager.common.ICLoggerHandler;
import cn.galvilio.icdevicemanager.model.device.ICDevice;
import cn.galvilio.icdevicemanager.model.device.ICScanDeviceInfo;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePWriteDataModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleCharacteristicModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUScanDeviceModel;
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent;
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent;

/**
 * One device's worker. It does the Bluetooth operations its subclass asks for with Android's
 * BluetoothGatt and advertiser, and hands GATT results, notifications and advertisements to the
 * subclass's on… methods on the main looper. Events go to the manager through the delegate.
 */
public abstract class ICBaseWorker {
	// Manufacturer id of the app's own advertisements.
	private static final int ADV_MANUFACTURER_ID = 0xFFFF;
	/**
	 * Standard Client Characteristic Configuration descriptor (0x2902); writing it switches the
	 * peripheral's notifications on or off.
	 */
	private static final UUID NOTIFY_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * Calls made through this interface are synchronous, so they run on whatever thread invoked
	 * the helper, with no handler hop.
	 */
	public interface Delegate {
		void onWorkerEvent(ICBaseWorker worker, ICWUploadEvent.ICWUploadEventType type, Object data);

		/**
		 * Fires at most once per worker, because postWorkerOver checks the over latch.
		 */
		void onWorkerOver(ICBaseWorker worker);

		// The worker wants advertisements (broadcast scales) or no longer does.
		void onWorkerScan(ICBaseWorker worker, boolean scan);
	}

	// A command's packets, written in order, and the id its feedback is posted with.
	public static class ICBleWriteDataObject {
		public int eventId;
		public List<byte[]> datas;
	}

	/**
	 * Its MAC address is used to connect and to prefix every log line, so it must be set before
	 * connect or any helper that logs.
	 */
	public ICDevice device;
	public ICScanDeviceInfo scanInfo;
	public ICUserInfo userInfo;
	public ICBaseWorker self = this;
	/**
	 * stop sets this to true; nothing in this class ever resets it.
	 */
	public boolean bStop;

	/**
	 * Every GATT callback is re-posted here, so the on… methods run on the main thread in the
	 * order they were posted.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Context context;
	private BluetoothAdapter adapter;
	private Delegate delegate;
	private BluetoothGatt gatt;
	/**
	 * Records whether the delegate has been asked for advertisements, so that stopScan reports
	 * only a real change.
	 */
	private boolean scanning;
	/**
	 * Latch that keeps onWorkerOver to one call even when stop and a subclass both call
	 * postWorkerOver.
	 */
	private boolean over;
	/**
	 * Kept so the previous advertisement can be stopped before the next one starts.
	 */
	private AdvertiseCallback advertiseCallback;

	/**
	 * Must run before any helper, because connect, postAdv and the scan helpers dereference
	 * adapter or delegate. initWorker runs last, so it can already use all three.
	 */
	public void attach(Context context, BluetoothAdapter adapter, Delegate delegate) {
		this.context = context;
		this.adapter = adapter;
		this.delegate = delegate;
		initWorker();
	}

	public boolean isScanning() {
		return scanning;
	}

	public abstract void initWorker();

	public void onBleStateChange(ICConstant.ICBleState state) {
	}

	public void onConnectState(ICConstant.ICDeviceConnectState state, Exception e) {
	}

	public void onDiscoverServices(List<String> services, Exception e) {
	}

	public void onDiscoverCharacteristics(String service, List<ICBleCharacteristicModel> characteristics, Exception e) {
	}

	public void onUpdateNotificationState(String service, ICBleCharacteristicModel characteristic, Exception e) {
	}

	public void onUploadData(byte[] data, String service, ICBleCharacteristicModel characteristic, Exception e) {
	}

	public void onWriteResult(String service, ICBleCharacteristicModel characteristic, Exception e) {
	}

	public void onScanDevice(ICBleUScanDeviceModel model) {
	}

	public void onSettingCmdEvent(Integer callbackId, ICSettingPublishEvent.ICSettingPublishCode code, Object data) {
	}

	// Called with (new, old) after userInfo is set to the new one.
	public void onUpdateUserInfo(ICUserInfo newUserInfo, ICUserInfo oldUserInfo) {
	}

	// Ends the connection; the worker is over.
	public void stop() {
		// Set before disconnecting, so a subclass already sees it when the later, posted
		// Disconnected callback arrives.
		bStop = true;
		cancelConnect();
		// Reported immediately, without waiting for the disconnect to finish; the Disconnected
		// callback still follows.
		postWorkerOver();
	}

	// Releases what the worker holds once it is over.
	public void dealloc() {
		// Ensures the delegate hears scan=false if this worker still had a scan request open.
		stopScan();
		if (gatt != null) {
			// Nulling gatt after close makes the discover and cancel helpers do nothing, and write
			// and notify only log a warning.
			gatt.close();
			gatt = null;
		}
	}

	protected void connect() {
		// autoConnect false requests a direct connection attempt. The MAC is upper-cased because
		// getRemoteDevice rejects lower-case hex addresses.
		gatt = adapter.getRemoteDevice(device.getMacAddr().toUpperCase()).connectGatt(context, false, gattCallback);
	}

	protected void cancelConnect() {
		if (gatt != null) {
			// Only disconnects; the gatt object stays until dealloc closes it.
			gatt.disconnect();
		}
	}

	protected void discoverServices() {
		if (gatt != null) {
			// The result comes back through onServicesDiscovered and then onDiscoverServices.
			gatt.discoverServices();
		}
	}

	/**
	 * Reads characteristics from the cache that service discovery filled, so it belongs after
	 * onDiscoverServices. The answer is posted through the handler, like the real GATT results. A
	 * missing service or connection yields an empty list, an empty service string and an error.
	 */
	protected void discoverCharacteristics(final String serviceUuid) {
		final BluetoothGattService service = gatt == null ? null : gatt.getService(UUID.fromString(serviceUuid));
		final List<ICBleCharacteristicModel> models = new ArrayList<>();
		if (service != null) {
			for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
				models.add(model(characteristic));
			}
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				onDiscoverCharacteristics(service == null ? "" : serviceUuid, models,
						service == null ? new Exception("service not found: " + serviceUuid) : null);
			}
		});
	}

	protected void setNotify(boolean enable, String serviceUuid, String characteristicUuid) {
		BluetoothGattCharacteristic characteristic = characteristic(serviceUuid, characteristicUuid);
		// Short-circuit evaluation means gatt is non-null when setCharacteristicNotification runs.
		// That call only routes notifications inside Android; the descriptor write below is what
		// asks the peripheral to send them.
		if (characteristic == null || !gatt.setCharacteristicNotification(characteristic, enable)) {
			ICLoggerHandler.logWarn(device.getMacAddr(), "set notify failed:%s", characteristicUuid);
			return;
		}
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(NOTIFY_DESCRIPTOR_UUID);
		// Without such a descriptor, a local one is created so the write below still has a target.
		if (descriptor == null) {
			descriptor = new BluetoothGattDescriptor(NOTIFY_DESCRIPTOR_UUID, BluetoothGattDescriptor.PERMISSION_WRITE);
			characteristic.addDescriptor(descriptor);
		}
		// The outcome arrives through onDescriptorWrite and then onUpdateNotificationState.
		gatt.writeDescriptor(descriptor, enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
				: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
	}

	protected void writeData(byte[] data, String serviceUuid, String characteristicUuid,
							 ICBlePWriteDataModel.ICBlePWriteDataType type) {
		BluetoothGattCharacteristic characteristic = characteristic(serviceUuid, characteristicUuid);
		if (characteristic == null) {
			ICLoggerHandler.logWarn(device.getMacAddr(), "write failed, no characteristic:%s", characteristicUuid);
			return;
		}
		// Only WriteWithResponse maps to the acknowledged WRITE_TYPE_DEFAULT; every other type,
		// including null, becomes no-response.
		int writeType = type == ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse
				? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
		// The write result is reported back through onCharacteristicWrite and then onWriteResult.
		gatt.writeCharacteristic(characteristic, data, writeType);
	}

	protected void startScan() {
		// No Bluetooth scan starts in this class; the worker only tells the delegate that it wants
		// advertisements.
		scanning = true;
		delegate.onWorkerScan(this, true);
	}

	protected void stopScan() {
		// The guard avoids sending the delegate a redundant scan=false, e.g. when dealloc runs for
		// a worker that never scanned.
		if (scanning) {
			scanning = false;
			delegate.onWorkerScan(this, false);
		}
	}

	// Advertises data as the manufacturer data of the app's own advertisement.
	protected void postAdv(byte[] data) {
		// Android returns null here when Bluetooth is off or the hardware cannot advertise.
		BluetoothLeAdvertiser advertiser = adapter.getBluetoothLeAdvertiser();
		if (advertiser == null) {
			ICLoggerHandler.logWarn(device.getMacAddr(), "no advertiser");
			return;
		}
		// Each worker keeps at most one advertisement, so repeated calls replace the data rather
		// than stack advertisements.
		if (advertiseCallback != null) {
			advertiser.stopAdvertising(advertiseCallback);
		}
		// Overrides nothing; it exists as the handle that stopAdvertising needs on the next call.
		advertiseCallback = new AdvertiseCallback() {
		};
		// Non-connectable, so devices that receive the data cannot open a connection back through
		// it.
		AdvertiseSettings settings = new AdvertiseSettings.Builder().setConnectable(false).build();
		AdvertiseData advertiseData = new AdvertiseData.Builder().addManufacturerData(ADV_MANUFACTURER_ID, data).build();
		advertiser.startAdvertising(settings, advertiseData, advertiseCallback);
	}

	protected void postWorkerEvent(ICWUploadEvent.ICWUploadEventType type, Object data) {
		// Synchronous: from code inside an on… callback, the delegate runs on the main thread.
		delegate.onWorkerEvent(this, type, data);
	}

	protected void postWorkerOver() {
		if (!over) {
			over = true;
			delegate.onWorkerOver(this);
		}
	}

	/**
	 * Only logs; a null callbackId prints as "null".
	 */
	public void postFeedBackSettingEvent(Integer callbackId, ICConstant.ICSettingCallBackCode code) {
		ICLoggerHandler.logInfo(device.getMacAddr(), "setting %s: %s", callbackId, code);
	}

	private BluetoothGattCharacteristic characteristic(String serviceUuid, String characteristicUuid) {
		// Yields null when there is no connection, no such service or no such characteristic;
		// callers treat null as failure and log it.
		BluetoothGattService service = gatt == null ? null : gatt.getService(UUID.fromString(serviceUuid));
		return service == null ? null : service.getCharacteristic(UUID.fromString(characteristicUuid));
	}

	private static ICBleCharacteristicModel model(BluetoothGattCharacteristic characteristic) {
		ICBleCharacteristicModel model = new ICBleCharacteristicModel();
		model.characteristic = characteristic.getUuid().toString();
		model.property = characteristic.getProperties();
		return model;
	}

	private static String serviceOf(BluetoothGattCharacteristic characteristic) {
		// A characteristic without an owning service is reported with an empty service string.
		return characteristic.getService() == null ? "" : characteristic.getService().getUuid().toString();
	}

	private static Exception error(int status) {
		// Returns null on GATT_SUCCESS (0); any other status becomes an exception carrying the raw
		// code, e.g. status 8 gives "gatt status 8".
		return status == BluetoothGatt.GATT_SUCCESS ? null : new Exception("gatt status " + status);
	}

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, final int status, final int newState) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Only STATE_CONNECTED maps to Connected; every other new state reads as
					// Disconnected. A non-success status adds an error, so a failed attempt
					// arrives as Disconnected with an exception.
					onConnectState(newState == BluetoothProfile.STATE_CONNECTED
							? ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected
							: ICConstant.ICDeviceConnectState.ICDeviceConnectStateDisconnected, error(status));
				}
			});
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, final int status) {
			// The service UUIDs are collected on the Bluetooth callback thread, before posting, so
			// the runnable does not read gatt later.
			final List<String> services = new ArrayList<>();
			for (BluetoothGattService service : g.getServices()) {
				services.add(service.getUuid().toString());
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					onDiscoverServices(services, error(status));
				}
			});
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, final int status) {
			// The reported model is the descriptor's owning characteristic, not the descriptor
			// itself.
			final BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
			handler.post(new Runnable() {
				@Override
				public void run() {
					onUpdateNotificationState(serviceOf(characteristic), model(characteristic), error(status));
				}
			});
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, final BluetoothGattCharacteristic characteristic, final int status) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					onWriteResult(serviceOf(characteristic), model(characteristic), error(status));
				}
			});
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt g, final BluetoothGattCharacteristic characteristic, final byte[] value) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Notifications carry no status, so the error is always null here.
					onUploadData(value, serviceOf(characteristic), model(characteristic), null);
				}
			});
		}
	};
}
