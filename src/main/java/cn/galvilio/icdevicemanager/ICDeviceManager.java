/*
 * Keeps the scale SDK's state in one shared instance: the added devices, one worker per added
 * device, the user info and a single BLE scan. setDelegate has to come before initMgrWithConfig,
 * because init calls the delegate without a null check. Every change to devices, workers or the
 * app's scan flag ends in updateScan, which starts or stops the one scan. Scan results are posted
 * to the main looper and decoded into ICScanDeviceInfo, then reach the scan delegate and, for
 * added devices, a worker. Workers report back through the Delegate methods, which this class
 * turns into ICDeviceManagerDelegate calls.
 */
package cn.galvilio.icdevicemanager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.galvilio.icdevicemanager.callback.ICAddDeviceCallBack;
import cn.galvilio.icdevicemanager.callback.ICRemoveDeviceCallBack;
import cn.galvilio.icdevicemanager.callback.ICScanDeviceDelegate;
import cn.galvilio.icdevicemanager.manager.worker.base.ICBaseWorker;
import cn.galvilio.icdevicemanager.manager.worker.scale.ICWeightScaleBroadcastWoker;
import cn.galvilio.icdevicemanager.manager.worker.scale.ICWeightScaleNewWorker;
import cn.galvilio.icdevicemanager.manager.worker.scale.ICWeightScaleWoker;
import cn.galvilio.icdevicemanager.model.data.ICWeightCenterData;
import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.data.ICWeightHistoryData;
import cn.galvilio.icdevicemanager.model.device.ICDevice;
import cn.galvilio.icdevicemanager.model.device.ICScanDeviceInfo;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.model.other.ICDeviceManagerConfig;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUScanDeviceModel;
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent;

/**
 * The scale SDK's entry point. One Bluetooth scan serves all: it runs while the app's scan is on,
 * an added device has no worker yet, or a worker scans (broadcast scales). A scale is known by the
 * first four bytes of its manufacturer data: device type, sub type, communication type and
 * protocol family; an added device gets the family's worker when the scan sees its MAC.
 */
public class ICDeviceManager implements ICBaseWorker.Delegate {
	// Protocol families (the device flag).
	private static final int FAMILY_SCALE = 1;
	private static final int FAMILY_SCALE_NEW = 2;
	private static final int FAMILY_BROADCAST_SCALE = 3;

	/**
	 * Created lazily by shared() and kept for the life of the process.
	 */
	private static ICDeviceManager instance;

	/**
	 * Scan results and the add and remove callbacks are posted here, so they run on the main
	 * thread after the calling method has returned.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private ICDeviceManagerDelegate delegate;
	private ICScanDeviceDelegate scanDelegate;
	private Context context;
	private BluetoothAdapter adapter;
	private boolean initialized;
	/**
	 * The app's own share of the scan need; added devices and scanning workers can keep the scan
	 * on without it.
	 */
	private boolean appScan;
	/**
	 * Non-null exactly while a scan is started; posted scan results compare against it to drop
	 * those from a scan that has since ended.
	 */
	private ScanCallback scanCallback;
	private BluetoothLeScanner scanner;
	private ICUserInfo userInfo = new ICUserInfo();
	private final List<ICDevice> devices = new ArrayList<>();
	/**
	 * Keyed by the uppercased MAC, so devices.size() > workers.size() means that some added device
	 * still has no worker.
	 */
	private final Map<String, ICBaseWorker> workers = new HashMap<>();

	private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
			// Transitional states are ignored. ON maps to powered on, and OFF or a missing extra
			// (ERROR) map to powered off.
			if (state == BluetoothAdapter.STATE_TURNING_ON || state == BluetoothAdapter.STATE_TURNING_OFF) {
				return;
			}
			ICConstant.ICBleState bleState = state == BluetoothAdapter.STATE_ON
					? ICConstant.ICBleState.ICBleStatePoweredOn : ICConstant.ICBleState.ICBleStatePoweredOff;
			if (delegate != null) {
				delegate.onBleState(bleState);
			}
			// Iterates over a copy so that workers can leave the map during the loop.
			for (ICBaseWorker worker : new ArrayList<>(workers.values())) {
				worker.onBleStateChange(bleState);
			}
			// Drops the old scan, then restarts it if it is still needed. With Bluetooth off,
			// updateScan finds no scanner and leaves scanCallback null so that a later call
			// retries.
			endScan();
			updateScan();
		}
	};

	public static synchronized ICDeviceManager shared() {
		if (instance == null) {
			instance = new ICDeviceManager();
		}
		return instance;
	}

	public void setDelegate(ICDeviceManagerDelegate delegate) {
		this.delegate = delegate;
	}

	public void initMgrWithConfig(ICDeviceManagerConfig config) {
		if (initialized) {
			deInit();
		}
		// A re-init has already torn down the old state above, so a bad config leaves the manager
		// uninitialized.
		if (config == null || config.context == null) {
			delegate.onInitFinish(false);
			return;
		}
		context = config.context.getApplicationContext() != null ? config.context.getApplicationContext() : config.context;
		BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		adapter = manager == null ? null : manager.getAdapter();
		// Unregistered in deInit; a second init first goes through deInit, so the receiver is
		// never registered twice.
		context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
		initialized = true;
		delegate.onInitFinish(true);
		// Reports the current state right away, because the receiver only sees later changes.
		delegate.onBleState(bleState());
	}

	public void deInit() {
		if (!initialized) {
			return;
		}
		// The workers are stopped but not removed here; they leave the map through onWorkerOver.
		appScan = false;
		scanDelegate = null;
		devices.clear();
		for (ICBaseWorker worker : new ArrayList<>(workers.values())) {
			worker.stop();
		}
		// Runs while initialized is still true, so a worker that keeps scanning keeps the scan on.
		updateScan();
		context.unregisterReceiver(stateReceiver);
		initialized = false;
	}

	public void updateUserInfo(ICUserInfo info) {
		ICUserInfo old = userInfo;
		userInfo = info;
		for (ICBaseWorker worker : new ArrayList<>(workers.values())) {
			worker.userInfo = info;
			// Each worker gets both the new and the previous info.
			worker.onUpdateUserInfo(info, old);
		}
	}

	public void scanDevice(ICScanDeviceDelegate scanDelegate) {
		if (!initialized) {
			return;
		}
		// Replaces any earlier scan delegate.
		this.scanDelegate = scanDelegate;
		appScan = true;
		updateScan();
	}

	// Ends only the app's part of the scan.
	public void stopScan() {
		// scanDelegate is kept, but onScan calls it only while appScan is set.
		appScan = false;
		updateScan();
	}

	public void addDevice(final ICDevice device, final ICAddDeviceCallBack callBack) {
		final ICConstant.ICAddDeviceCallBackCode code;
		if (!initialized) {
			code = ICConstant.ICAddDeviceCallBackCode.ICAddDeviceCallBackCodeFailedAndSDKNotInit;
		} else if (device == null || device.getMacAddr() == null || device.getMacAddr().isEmpty()) {
			code = ICConstant.ICAddDeviceCallBackCode.ICAddDeviceCallBackCodeFailedAndDeviceParamError;
		} else if (find(device.getMacAddr()) != null) {
			code = ICConstant.ICAddDeviceCallBackCode.ICAddDeviceCallBackCodeFailedAndExist;
		} else {
			devices.add(device);
			code = ICConstant.ICAddDeviceCallBackCode.ICAddDeviceCallBackCodeSuccess;
			// Starts the scan if needed, since the new device has no worker yet and gets one only
			// when the scan sees its MAC.
			updateScan();
		}
		// The result is decided now, but the callback is always posted, failures included, so it
		// runs after addDevice returns.
		handler.post(new Runnable() {
			@Override
			public void run() {
				callBack.onCallBack(device, code);
			}
		});
	}

	public void removeDevice(final ICDevice device, final ICRemoveDeviceCallBack callBack) {
		final ICConstant.ICRemoveDeviceCallBackCode code;
		if (!initialized) {
			code = ICConstant.ICRemoveDeviceCallBackCode.ICRemoveDeviceCallBackCodeFailedAndSDKNotInit;
		} else if (device == null || device.getMacAddr() == null || device.getMacAddr().isEmpty()) {
			code = ICConstant.ICRemoveDeviceCallBackCode.ICRemoveDeviceCallBackCodeFailedAndDeviceParamError;
		} else if (find(device.getMacAddr()) == null) {
			code = ICConstant.ICRemoveDeviceCallBackCode.ICRemoveDeviceCallBackCodeFailedAndNotExist;
		} else {
			devices.remove(find(device.getMacAddr()));
			ICBaseWorker worker = workers.get(key(device.getMacAddr()));
			if (worker != null) {
				// The worker is only stopped here; it leaves the map when it reports itself over.
				worker.stop();
			}
			updateScan();
			code = ICConstant.ICRemoveDeviceCallBackCode.ICRemoveDeviceCallBackCodeSuccess;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				callBack.onCallBack(device, code);
			}
		});
	}

	@Override
	public void onWorkerEvent(ICBaseWorker worker, ICWUploadEvent.ICWUploadEventType type, Object data) {
		// Events that arrive with no delegate set are dropped, and event types other than these
		// three are ignored.
		if (delegate == null) {
			return;
		}
		ICDevice device = worker.device;
		switch (type) {
			case ICWUploadEventTypeConnected:
				delegate.onDeviceConnectionChanged(device, ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected);
				break;
			case ICWUploadEventTypeDisConnected:
				delegate.onDeviceConnectionChanged(device, ICConstant.ICDeviceConnectState.ICDeviceConnectStateDisconnected);
				break;
			case ICWUploadEventTypeUploadData:
				if (data instanceof ICWeightData) {
					delegate.onReceiveWeightData(device, (ICWeightData) data);
				} else if (data instanceof ICWeightCenterData) {
					delegate.onReceiveWeightCenterData(device, (ICWeightCenterData) data);
				} else if (data instanceof ICWeightHistoryData) {
					delegate.onReceiveWeightHistoryData(device, (ICWeightHistoryData) data);
				} else if (data instanceof Map && Integer.valueOf(1).equals(((Map<?, ?>) data).get("type"))) {
					int unit = (Integer) ((Map<?, ?>) data).get("unit");
					delegate.onReceiveWeightUnitChanged(device, ICConstant.ICWeightUnit.valueOf(unit));
				}
				break;
		}
	}

	// A worker that is over is dropped; its device, if still added, gets a new one when seen again.
	@Override
	public void onWorkerOver(ICBaseWorker worker) {
		String key = key(worker.device.getMacAddr());
		// Only the worker still registered under that key is removed, so a stale worker cannot
		// evict a newer one for the same device.
		if (workers.get(key) == worker) {
			workers.remove(key);
		}
		worker.dealloc();
		// If the device is still added, it now lacks a worker, so the scan is kept or restarted
		// until the device is seen again.
		updateScan();
	}

	@Override
	public void onWorkerScan(ICBaseWorker worker, boolean scan) {
		// The flag is not used; the need is recomputed from every worker's isScanning().
		updateScan();
	}

	private ICConstant.ICBleState bleState() {
		if (adapter == null) {
			return ICConstant.ICBleState.ICBleStateUnsupported;
		}
		try {
			return adapter.getState() == BluetoothAdapter.STATE_ON
					? ICConstant.ICBleState.ICBleStatePoweredOn : ICConstant.ICBleState.ICBleStatePoweredOff;
		} catch (SecurityException e) {
			return ICConstant.ICBleState.ICBleStateUnauthorized;
		} catch (RuntimeException e) {
			return ICConstant.ICBleState.ICBleStateException;
		}
	}

	/**
	 * Example: app scan off, two added devices and one worker that is not scanning gives 2 > 1, so
	 * the scan is needed. It starts only if none is running, and it stops only when nothing needs
	 * it.
	 */
	private void updateScan() {
		boolean need = initialized && (appScan || devices.size() > workers.size());
		for (ICBaseWorker worker : workers.values()) {
			need |= worker.isScanning();
		}
		if (need && scanCallback == null) {
			scanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
			if (scanner == null) {
				return;
			}
			scanCallback = new ScanCallback() {
				@Override
				public void onScanResult(int callbackType, final ScanResult result) {
					final ScanCallback callback = this;
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Results from a callback that endScan has since replaced or cleared
							// are dropped.
							if (callback == scanCallback) {
								onScan(result);
							}
						}
					});
				}
			};
			scanner.startScan(scanCallback);
		} else if (!need && scanCallback != null) {
			endScan();
		}
	}

	// Bluetooth that goes off ends the scan too; a scan is started anew when it is needed again.
	private void endScan() {
		// stopScan is skipped while Bluetooth is off; the scan is then simply forgotten.
		if (scanner != null && scanCallback != null && adapter.isEnabled()) {
			scanner.stopScan(scanCallback);
		}
		scanner = null;
		scanCallback = null;
	}

	private void onScan(ScanResult result) {
		ScanRecord record = result.getScanRecord();
		SparseArray<byte[]> manufacturerData = record == null ? null : record.getManufacturerSpecificData();
		// Only the first manufacturer-data entry is read, whatever its company id, and it needs at
		// least the four header bytes.
		if (manufacturerData == null || manufacturerData.size() == 0 || manufacturerData.valueAt(0).length < 4) {
			return;
		}
		byte[] bytes = manufacturerData.valueAt(0);
		ICScanDeviceInfo info = new ICScanDeviceInfo();
		info.macAddr = result.getDevice().getAddress();
		info.name = record.getDeviceName() != null ? record.getDeviceName() : "";
		info.rssi = result.getRssi();
		info.type = ordinal(ICConstant.ICDeviceType.values(), bytes[0]);
		info.deviceSubType = bytes[1] & 0xFF;
		info.communication_type = ordinal(ICConstant.ICDeviceCommunicationType.values(), bytes[2]);
		info.deviceFlag = bytes[3] & 0xFF;

		// The app's scan sees every device that passes the check above, added or not.
		if (appScan && scanDelegate != null) {
			scanDelegate.onScanResult(info);
		}
		ICDevice device = find(info.macAddr);
		if (device == null) {
			return;
		}
		ICBaseWorker worker = workers.get(key(info.macAddr));
		if (worker == null) {
			// An unknown family returns null, so the device stays without a worker and the scan
			// keeps running for it.
			worker = createWorker(info.deviceFlag);
			if (worker == null) {
				return;
			}
			worker.device = device;
			worker.scanInfo = info;
			worker.userInfo = userInfo;
			workers.put(key(info.macAddr), worker);
			// The device, scan info and user info are set before attach, and updateScan follows
			// because the worker count just changed.
			worker.attach(context, adapter, this);
			updateScan();
		}
		if (worker.isScanning()) {
			ICBleUScanDeviceModel model = new ICBleUScanDeviceModel();
			// Scanning workers get the manufacturer bytes after the first four, or null when there
			// are none.
			model.manfactureData = bytes.length > 4 ? Arrays.copyOfRange(bytes, 4, bytes.length) : null;
			worker.onScanDevice(model);
		}
	}

	private static ICBaseWorker createWorker(int family) {
		switch (family) {
			case FAMILY_SCALE:
				return new ICWeightScaleWoker();
			case FAMILY_SCALE_NEW:
				return new ICWeightScaleNewWorker();
			case FAMILY_BROADCAST_SCALE:
				return new ICWeightScaleBroadcastWoker();
			default:
				return null;
		}
	}

	/**
	 * A byte past the last constant falls back to the first. For example, with five constants, 7
	 * maps to index 0.
	 */
	private static <T> T ordinal(T[] values, byte value) {
		int index = value & 0xFF;
		return values[index < values.length ? index : 0];
	}

	private ICDevice find(String mac) {
		for (ICDevice device : devices) {
			if (device.getMacAddr().equalsIgnoreCase(mac)) {
				return device;
			}
		}
		return null;
	}

	private static String key(String mac) {
		// Uppercasing makes MACs that differ only in letter case share one worker entry.
		return mac.toUpperCase();
	}
}
