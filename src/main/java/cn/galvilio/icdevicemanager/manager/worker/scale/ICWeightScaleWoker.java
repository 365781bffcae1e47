/*
 * Drives one Bluetooth body-fat or weight scale over a single GATT service: it connects, finds the
 * write and notify characteristics, enables notifications, then sends user info, time and unit
 * commands encoded by ICBleProtocol. Incoming notifications pass through onUploadData into the
 * protocol decoder and then handlePacketData, which dispatches each decoded map by its
 * package_type and posts ICWeightData or ICWeightCenterData records as upload events. A shared set
 * of fields tracks one measurement cycle: live readings are posted as they change, a stable
 * reading starts a delay timer, and either an impedance result or the timer posts the final
 * stabilized record, after which left/right balance packages can follow. Outgoing commands go
 * through a queue, advanced by write results and device acknowledgements, when the write
 * characteristic supports write-with-response, and are written directly otherwise.
 */
package cn.galvilio.icdevicemanager.manager.worker.scale;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icbleprotocol.ICBleProtocolPacketData;
import cn.galvilio.icdevicemanager.common.ICAlgorithmManager;
import cn.galvilio.icdevicemanager.common.ICCommon;
import cn.galvilio.icdevicemanager.common.ICConfigManager;
import cn.galvilio.icdevicemanager.common.ICLoggerHandler;
import cn.galvilio.icdevicemanager.common.ICStreamBuffer;
import cn.galvilio.icdevicemanager.common.ICTimer;
import cn.galvilio.icdevicemanager.manager.worker.base.ICBaseWorker;
import cn.galvilio.icdevicemanager.model.data.ICWeightCenterData;
import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePWriteDataModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleCharacteristicModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUBaseModel;
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent;
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent;

import com.galvilio.icbodyfatalgorithms.ICBodyFatAlgorithms;
import com.galvilio.icbodyfatalgorithms.ICBodyFatAlgorithmsParams;
import com.galvilio.icbodyfatalgorithms.ICBodyFatAlgorithmsPeopleType;
import com.galvilio.icbodyfatalgorithms.ICBodyFatAlgorithmsResult;
import com.galvilio.icbodyfatalgorithms.ICBodyFatAlgorithmsSex;
import com.galvilio.icbodyfatalgorithms.ICBodyFatAlgorithmsType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// 体脂秤 Worker 的实现
public class ICWeightScaleWoker extends ICBaseWorker {
	/**
	 * Identifiers used for every GATT operation here; onDiscoverCharacteristics cancels the
	 * connection when another service is reported, and onUploadData ignores data from other
	 * services.
	 */
	private static final String SERVICE_UUID                =                "0000FFB0-0000-1000-8000-00805F9B34FB";
	private static final String CHARACTERISTICS_WRITE_UUID =                 "0000FFB1-0000-1000-8000-00805F9B34FB";
	private static final String CHARACTERISTICS_NOTIFY_UUID =                "0000FFB2-0000-1000-8000-00805F9B34FB";
	private static final String CHARACTERISTICS_READ_UUID =                 "0000FFB3-0000-1000-8000-00805F9B34FB";

	/**
	 * True while a queued packet has been written and its result is awaited; addWriteDatas only
	 * starts sending when this is false and the queue was empty.
	 */
	private boolean _isWriting;
	/**
	 * Queue of pending command objects; the head is the one being sent, packet by packet, and it
	 * is removed when its last packet completes or when the device acknowledges it with a 0xcc
	 * package.
	 */
	private ArrayList<ICBleWriteDataObject> _writeDatas;
	/**
	 * Index of the packet within the head object to write next; set to -1 before writeNext so that
	 * the increment there lands on 0 for a new head.
	 */
	private Integer _writeIndex;
	/**
	 * Set during characteristic discovery when the write characteristic has the write property;
	 * selects queued with-response writes over immediate without-response writes, and decides
	 * where Connected is posted.
	 */
	private boolean _bWriteWithResp;

	/**
	 * True while body composition is computed in the app from impedance; a 0x10 package clears it,
	 * after which impedance is only stored, 0x01 packages supply the scale's own results and the
	 * stable-weight timer uses the longer delay.
	 */
	private boolean _is_app_calc;
	/**
	 * Set by the first successful 0xcc acknowledgement of type 3, so Connected is posted only once
	 * from that path.
	 */
	private boolean _bWriteUser;
	/**
	 * Set once the final stabilized record of the current measurement has been posted; most
	 * handlers then ignore stable or impedance data until a live reading clears it.
	 */
	private boolean _isCall;
	/**
	 * Pending fallback timer started on a stable weight; it is stopped and cleared whenever a
	 * final record is posted another way, on disconnect and in dealloc, so the weight-only record
	 * is not posted as well.
	 */
	private ICTimer _delayTimer;
	private ICBleProtocol _protocolHandler;
	/**
	 * Last temperature seen from any package; copied into each stabilized record when it is
	 * posted.
	 */
	private double _temperature;
	/**
	 * True after a stable weight has been taken for the current measurement; a following live
	 * reading first posts that weight as the final record if none was posted, then clears this.
	 */
	private boolean _bStabilized;
	/**
	 * Record built for the current measurement and mutated in place, so posts send clone(); set to
	 * null after a final record so the next reading starts a new one.
	 */
	private ICWeightData _weightData;
	/**
	 * Refers to the same object as _weightData at the moment a stable weight was taken, not a
	 * clone; left/right packages subtract from its totals even after _weightData is set to null.
	 */
	private ICWeightData _weightDataCopy;
	/**
	 * Non-null only after a final record, or for 0xAD after a stable weight; 0xc0 and 0xc4
	 * packages are ignored while it is null, and 0xc4 clears it.
	 */
	private ICWeightCenterData _weightCenterData;



	/**
	 * Held 20-byte frame beginning 0xAC with 0xFF as its third byte, fed to the decoder just
	 * before the next 20-byte frame beginning 0x01.
	 */
	private byte[] _historyData;

	/**
	 * Ensures getPointInfo is sent only once per worker while 0x07 readings wait for the point
	 * reply.
	 */
	private boolean _is_get_point;
	/**
	 * Decoded 0x05 package; while null, 0x07 readings are dropped because toG, toKg and toLb need
	 * the point values below.
	 */
	private Map<String,Object> _points ;
	/**
	 * _point_src is the decimal count of raw 0x07 weights; _point_st, _point_lb and _point_kg give
	 * the decimals applied to st:lb, lb and kg values and are also reported as the record's
	 * precisions.
	 */
	private int _point_src;
	private int _point_st;
	private int _point_lb;
	private int _point_kg;

	/**
	 * Appends a command object and, only when the queue was empty and idle, writes its first
	 * packet with response; later packets and objects are sent by writeNext. Null or empty objects
	 * are logged and dropped, which also keeps writeNext from indexing an empty packet list.
	 */
	private void addWriteDatas(final ICBleWriteDataObject obj) {
		if (obj == null || obj.datas.size() == 0) {
			ICLoggerHandler.logWarn(device.macAddr, "write data is empty");
			return;
		}
		final Integer before_size = _writeDatas.size();
		_writeDatas.add(obj);
		if (!_isWriting && before_size == 0) {
			_writeIndex = 0;
			List<byte[]> datas = _writeDatas.get(0).datas;
			byte[] data = datas.get(_writeIndex);
			_isWriting = true;
			writeData(
					data,
					SERVICE_UUID,
					CHARACTERISTICS_WRITE_UUID,
					ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse
			);
		}
	}

	/**
	 * Wraps packets in a queue object with event id 0, for commands that answer no setting
	 * callback.
	 */
	private void addWriteDatasNoEventId(List<byte[]> datas) {

		ICBleWriteDataObject obj = new ICBleWriteDataObject();
		obj.eventId =  0;
		obj.datas  = datas;

		addWriteDatas(obj);
	}



	/**
	 * Scales by 10^digits, truncates, and rounds up only when the dropped fraction exceeds 0.9.
	 * Example: 70.495 with digits 1 gives 704.95, fraction about 0.95, so 705 and 70.5; 70.46
	 * gives 704.6, fraction 0.6, so 70.4.
	 */
	private double fixWeight(double w , int digits){
		double weight = w*Math.pow(10,digits);
		int w2 = (int)(weight);
		double d_mod = weight - w2;
		if(d_mod>0.9f){
			w2++;
		}
		return w2/Math.pow(10,digits);
	}

	/**
	 * Device-type code sent with every command: 0x02 for connect-type fat scales and balances,
	 * 0x03 for connect-type scales with temperature and 0x01 for those otherwise, and 0x00 in
	 * every other case, including unlisted types.
	 */
	private Integer getDeviceType() {
		switch(scanInfo.type){
			case ICDeviceTypeFatScale://体脂秤
				if(scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect){
					return 0x02;
				}
				return 0x00;
			case ICDeviceTypeBalance:
				if(scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect){
					return 0x02;
				}
				return 0x00;
			case ICDeviceTypeFatScaleWithTemperature://体脂秤 和温度计测量
				if(scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect){
					return 0x03;
				}
				return 0x01;
		}
		return 0x00;
	}

	/**
	 * Requests point information with command 5; the reply arrives as a 0x05 package in
	 * handlePacketData. Like the other update methods it writes every packet at once without
	 * response, or queues them when with-response writes are available.
	 */
	private void getPointInfo() {
		ICLoggerHandler.logInfo(device.getMacAddr(),"get point info");

		HashMap<String,Object> params = new HashMap<>();
		params.put("device_type",getDeviceType());
		List<byte[]> datas = _protocolHandler.encodeData(params,5);
		if(!_bWriteWithResp){
			for (byte[] data : datas) {
				writeData(data,
						SERVICE_UUID,
						CHARACTERISTICS_WRITE_UUID,
						ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse
				);
			}
		}else {
			addWriteDatasNoEventId(datas);
		}
	}

	/**
	 * Only complete packets are decoded; imperfect ones are left to accumulate in the protocol
	 * handler and errors are logged. Each decoded map is dispatched on package_type, and branches
	 * that use return instead of continue also skip any later maps from the same packet.
	 */
	private void handlePacketData(ICBleProtocolPacketData packet_data,String characteristic) {
		if (packet_data.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusError) {
			ICLoggerHandler.logWarn(device.getMacAddr(), "packet data error");
			return;
		}
		if(packet_data.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusPerfect){
			List<Map<String, Object>> objs = _protocolHandler.decodeData(packet_data.data, 0);

			for(Map<String, Object> obj :objs){
				Integer package_type = (Integer) obj.get("package_type");
				ICLoggerHandler.logInfo(device.getMacAddr(),"decode data:%s", ICCommon.convertArrayToString(objs));
				//写成功数据
				if(package_type == 0xcc){
					// A 0xcc package acknowledges the queue head: types 2, 3 and 4 report success
					// unless state is 0, and the head's event id receives that result. The head is
					// then dropped whole, even with packets left, and the next object starts.
					Integer type = (Integer) obj.get("type");
					Integer state = (Integer) obj.get("state");

					if(_writeDatas.size() > 0){
						ICBleWriteDataObject writeDataObject = _writeDatas.get(0);
						if(type == 2 || type == 3 || type == 4){
							ICConstant.ICSettingCallBackCode resultCode = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
							if(state == 0){
								resultCode = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed;
							}
							// Only the first successful type 3 acknowledgement posts Connected,
							// and only in with-response mode; the other mode posts it from
							// onUpdateNotificationState.
							if(type == 3 && !_bWriteUser && resultCode == ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess){
								_bWriteUser = true;
								if(_bWriteWithResp){
									postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected,null);
								}
							}
							// 抛出
							postFeedBackSettingEvent(writeDataObject.eventId, resultCode);
						}

						// -1 makes the increment in writeNext yield 0, so the new head starts at
						// its first packet.
						_writeIndex = -1;
						_writeDatas.remove(0);
						writeNext();
						return;
					}
				}else if(package_type == 0x05){
					// These four values set the conversions and precisions used for every later
					// 0x07 reading.
					_points = obj;
					_point_src =  (int)_points.get("point_src");
					_point_st =  (int)_points.get("point_st");
					_point_lb =  (int)_points.get("point_lb");
					_point_kg =  (int)_points.get("point_kg");
				}else if(package_type == 0x07){
					//实时体重
					if(_points == null){
						// The first 0x07 reading without point data sends one request; readings
						// are skipped until the 0x05 reply is stored.
						if(!_is_get_point){
							getPointInfo();
							_is_get_point = true;
						}
						continue;
					}
					// State 1 is handled as a live reading and 2 or 3 as a stable one; other
					// states are ignored.
					int state = (int)obj.get("state");
					int weightG = (int)obj.get("weight");
					double t = (double)obj.get("temp");
					int has_temperature = (int)obj.get("has_temperature");
					if(state == 1){
						// A live reading after a stable one ends that measurement: if neither
						// impedance nor the timer posted a final record, the held weight is posted
						// now as stabilized.
						if(_bStabilized) {
							if (_delayTimer != null) {
								_delayTimer.stop();
								_delayTimer = null;
							}
							if (!_isCall) {
								_weightData.isStabilized = true;
								_weightData.temperature = _temperature;
								_weightData.time = System.currentTimeMillis() / 1000;
								postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
							}
							_weightData = null;
						}
						_isCall = false;
						_bStabilized = false;
						_weightDataCopy = null;
						_weightCenterData = null;
						if(_weightData == null){
							_weightData = new ICWeightData();
							_weightData.bfa_type = userInfo.bfaType;
						}
						// Example with _point_src 2, _point_kg 1, _point_lb 1, _point_st 1 and raw
						// 7046: 70460 g, 70.5 kg, 155.3 lb, and 11 st with 1.3 lb.
						int wg = toG(weightG);
						double wKg = toKg(weightG);
						double wLb = toLb(weightG);
						List<Number> datas = toStLb(wLb);
						Integer wSt = (Integer)datas.get(0);
						double wStLb = datas.get(1).doubleValue();
						boolean isDy = false;
						// Only a kg change above 0.0001, or a temperature change when the package
						// carries one, reposts the live record, so repeated identical readings
						// give one event.
						if(Math.abs(wKg - _weightData.weight_kg)>0.0001f){
							isDy = true;
						}

						//判断
						if(has_temperature ==1 && Math.abs(_weightData.temperature - t)> 0.001f){
							isDy = true;
							_weightData.temperature = t;
							_temperature = t;
						}
						if(isDy){
							_weightData.weight_g = wg;
							// A point value of 1 maps to scale division 3 and any other value to
							// 0, for kg and lb alike.
							if(_point_kg == 1){
								_weightData.kg_scale_division = 3;
							}else {
								_weightData.kg_scale_division = 0;
							}
							if(_point_lb == 1){
								_weightData.lb_scale_division = 3;
							}else {
								_weightData.lb_scale_division = 0;
							}
							_weightData.precision_kg = _point_kg;
							_weightData.precision_st_lb = _point_st;
							_weightData.precision_lb = _point_lb;
							_weightData.weight_kg = fixWeight(wKg,_point_kg);
							_weightData.weight_lb = fixWeight(wLb,_point_lb);
							_weightData.weight_st = wSt;
							_weightData.weight_st_lb = fixWeight(wStLb,_point_st);
							_weightData.time = System.currentTimeMillis() / 1000;
							_weightData.isStabilized = false;
							postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData,_weightData.clone() );
						}

					}else if(state == 2 || state == 3){
						// Only the first stable reading of a measurement is used; after it, or
						// after the final record, repeated stable readings are ignored.
						if(_bStabilized)continue;
						if(_isCall)continue;
						if(_weightData == null){
							_weightData = new ICWeightData();
							_weightData.bfa_type = userInfo.bfaType;
						}
						int wg = toG(weightG);
						double wKg = toKg(weightG);
						double wLb = toLb(weightG);
						List<Number> datas = toStLb(wLb);
						Integer wSt = (Integer)datas.get(0);
						double wStLb = datas.get(1).doubleValue();
						// Because of the guard above, isDy always starts true here, so the first
						// stable reading is always posted.
						boolean isDy = !_bStabilized;
						_bStabilized = true;
						if(Math.abs(wKg - _weightData.weight_kg )>0.0001f){
							isDy = true;
						}

						//判断
						if(has_temperature ==1 && Math.abs(_weightData.temperature - t) > 0.001f){
							isDy = true;
							_weightData.temperature = t;
							_temperature = t;
						}
						if(isDy){
							_weightData.weight_g = wg;
							if(_point_kg == 1){
								_weightData.kg_scale_division = 3;
							}else {
								_weightData.kg_scale_division = 0;
							}
							if(_point_lb == 1){
								_weightData.lb_scale_division = 3;
							}else {
								_weightData.lb_scale_division = 0;
							}
							_weightData.precision_kg = _point_kg;
							_weightData.precision_st_lb = _point_st;
							_weightData.precision_lb = _point_lb;
							_weightData.weight_kg = fixWeight(wKg,_point_kg);
							_weightData.weight_lb = fixWeight(wLb,_point_lb);
							_weightData.weight_st = wSt;
							_weightData.weight_st_lb = fixWeight(wStLb,_point_st);
							// The shared reference keeps the stable totals that 0xc0 and 0xc4
							// packages split into left and right.
							_weightDataCopy = _weightData;
							// Posted with isStabilized still false; the stabilized version goes
							// out later from the timer or an impedance result.
							postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData,_weightData.clone() );

							// A clone taken now, marked stabilized and given BMI from the stable
							// weight, is what the timer posts if no impedance result arrives
							// within the 5 * 1000 delay; later changes to _weightData do not touch
							// it.
							final ICWeightData _weightData_app = _weightData.clone();
							_weightData_app.isStabilized = true;
							_weightData_app.temperature = _temperature;
							_weightData_app.bmi = ICAlgorithmManager.getBMI((float)_weightData.weight_kg, userInfo.height, userInfo.bfaType.getValue(),userInfo.peopleType.ordinal());
							_delayTimer = ICTimer.create(5 * 1000, new ICTimer.ICTimerCallBack() {
								@Override
								public void onCallBack() {
									// The callback clears its own reference so other handlers see
									// no pending timer, then marks the measurement finished and
									// creates the center record that lets balance packages
									// through.
									if (_delayTimer != null) {
										_delayTimer.stop();
										_delayTimer = null;
									}
									_isCall = true;
									_weightData_app.time = System.currentTimeMillis() / 1000;
									postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData_app);
									_weightCenterData = new ICWeightCenterData();
								}
							});
							_delayTimer.start();
						}
					}
				}
				else if(package_type == 206||package_type == 0xAE){
					//体脂秤 实时体重数据
					if(_bStabilized){
						if(_delayTimer != null) {
							_delayTimer.stop();
							_delayTimer = null;
						}
						if(!_isCall && _weightData != null){
							_weightData.isStabilized = true;
							_weightData.temperature = _temperature;
							_weightData.time = System.currentTimeMillis() / 1000;
							postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
						}
						_weightData = null;
					}
					_isCall = false;
					_bStabilized = false;
					_weightCenterData = null;
					_weightDataCopy = null;
					if(_weightData == null){
						_weightData = new ICWeightData();
						_weightData.bfa_type = userInfo.bfaType;
					}
					// These packages carry ready-made kg, lb and st values with one precision
					// applied to all three units, whereas 0x07 readings are converted here.
					double weight_kg = (double)obj.get("weight_kg");
					double weight_lb = (double)obj.get("weight_lb");
					Integer weight_st = (Integer)obj.get("weight_st");
					double weight_st_lb = (double)obj.get("weight_st_lb");
					Integer precision = (Integer)obj.get("precision");
					Integer weight_g = (Integer)obj.get("weight_g");
					Integer kg_scale_division = (Integer)obj.get("kg_scale_division");
					Integer lb_scale_division = (Integer)obj.get("lb_scale_division");
					Integer hasTemperature = (Integer)obj.get("has_temperature");
					boolean isDynamic = false;
					if(Math.abs(weight_kg - _weightData.weight_kg)>0.0001f){
						isDynamic = true;
					}
					// Only 206 packages are checked for temperature.
					if(package_type == 206 && hasTemperature == 1) {
						double temperature = (double)obj.get("temperature");
						if (Math.abs(temperature - _weightData.temperature)>0.001f) { // 温度
							isDynamic = true;
							_weightData.temperature = temperature;
							_temperature = temperature;
						}
					}
					// Unchanged readings are dropped without posting.
					if(!isDynamic)continue;
					_weightData.weight_g = weight_g;
					_weightData.kg_scale_division = kg_scale_division;
					_weightData.lb_scale_division = lb_scale_division;
					_weightData.precision_kg = precision;
					_weightData.precision_st_lb = precision ;
					_weightData.precision_lb = precision ;
					_weightData.weight_kg = weight_kg;
					_weightData.weight_lb = weight_lb;
					_weightData.weight_st =weight_st;
					_weightData.weight_st_lb =weight_st_lb;
					_weightData.time = System.currentTimeMillis() / 1000;
					_weightData.isStabilized = false;
					postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData,  _weightData.clone());
				}
				else if(package_type == 0xA9){
					//带温度的实时体重数据
					if(_isCall)return;
					// Reached only before the final record of a measurement; the temperature is
					// stored even when the weight is unchanged and nothing is posted.
					double temperature = (double)obj.get("temperature");
					double weight_kg = (double)obj.get("weight_kg");
					double weight_lb = (double)obj.get("weight_lb");
					Integer weight_st = (Integer)obj.get("weight_st");
					double weight_st_lb = (double)obj.get("weight_st_lb");
					Integer weight_g = (Integer)obj.get("weight_g");
					Integer kg_scale_division = (Integer)obj.get("kg_scale_division");
					Integer lb_scale_division = (Integer)obj.get("lb_scale_division");
					Integer precision = (Integer)obj.get("precision");
					if(_weightData == null){
						_weightData = new ICWeightData();
						_weightData.bfa_type = userInfo.bfaType;
					}
					_temperature = temperature;
					_weightData.temperature = temperature;
					if(!(Math.abs(weight_kg - _weightData.weight_kg)>0.0001f))continue;
					_weightData.weight_g = weight_g;
					_weightData.kg_scale_division = kg_scale_division;
					_weightData.lb_scale_division = lb_scale_division;
					_weightData.precision_kg = precision;
					_weightData.precision_st_lb = precision ;
					_weightData.precision_lb = precision ;
					_weightData.weight_kg = weight_kg;
					_weightData.weight_lb = weight_lb;
					_weightData.weight_st =weight_st;
					_weightData.weight_st_lb =weight_st_lb;
					_weightData.isStabilized = false;
					_weightData.time = System.currentTimeMillis() / 1000;
					postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData,  _weightData.clone());
				}
				else if(package_type == 0xCA||package_type == 0xAA){
					//体脂秤，八电极 和 四电极 时的 稳定体重数据
					if(_isCall || _bStabilized)return;
					// Reached only for the first stable package of a measurement, since the guard
					// above ends the whole packet otherwise, so isDynamic below always starts
					// true.
					if(_weightData == null){
						_weightData = new ICWeightData();
						_weightData.bfa_type = userInfo.bfaType;
					}
					double weight_kg = (double)obj.get("weight_kg");
					double weight_lb = (double)obj.get("weight_lb");
					Integer weight_st = (Integer)obj.get("weight_st");
					double weight_st_lb = (double)obj.get("weight_st_lb");
					Integer weight_g = (Integer)obj.get("weight_g");
					Integer kg_scale_division = (Integer)obj.get("kg_scale_division");
					Integer lb_scale_division = (Integer)obj.get("lb_scale_division");
					Integer precision = (Integer)obj.get("precision");
					Integer hasTemperature = (Integer)obj.get("has_temperature");
					boolean isDynamic = !_bStabilized;
					_bStabilized = true;
					// 0xCA also compares temperature; 0xAA compares weight only.
					if(package_type == 0xCA) {
						if(Math.abs(weight_kg - _weightData.weight_kg)>0.0001f){
							isDynamic = true;
						}
						if(hasTemperature == 1) {
							double temperature = (double)obj.get("temperature");
							if (Math.abs(temperature - _weightData.temperature)>0.001f) { // 温度
								isDynamic = true;
								_weightData.temperature = temperature;
								_temperature = temperature;
							}
						}
					}else {
						if(Math.abs(weight_kg - _weightData.weight_kg)>0.0001f){
							isDynamic = true;
						}
					}
					if(!isDynamic)continue;
					_weightData.weight_g = weight_g;
					_weightData.kg_scale_division = kg_scale_division;
					_weightData.lb_scale_division = lb_scale_division;
					_weightData.precision_kg = precision;
					_weightData.precision_st_lb = precision ;
					_weightData.precision_lb = precision ;
					_weightData.weight_kg = weight_kg;
					_weightData.weight_lb = weight_lb;
					_weightData.weight_st =weight_st;
					_weightData.weight_st_lb =weight_st_lb;
					_weightDataCopy = _weightData;
					postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData,  _weightData.clone());

					final ICWeightData _weightData_app = _weightData.clone();
					_weightData_app.isStabilized = true;
					_weightData_app.temperature = _temperature;
					_weightData_app.bmi = ICAlgorithmManager.getBMI((float)_weightData.weight_kg, userInfo.height, userInfo.bfaType.getValue(),userInfo.peopleType.ordinal());
					// The fallback waits 5 * 1000 when the app computes body composition and 8 *
					// 1000 when the scale sends its own results.
					int delay_time = 5*1000;
					if(!_is_app_calc){
						delay_time = 8*1000;
					}
					_delayTimer = ICTimer.create(delay_time, new ICTimer.ICTimerCallBack() {
						@Override
						public void onCallBack() {
							if(_delayTimer != null) {
								_delayTimer.stop();
								_delayTimer = null;
							}
							_isCall = true;
							_weightData_app.time = System.currentTimeMillis() / 1000;
							postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData,  _weightData_app);
							_weightCenterData = new ICWeightCenterData();
						}
					});
					_delayTimer.start();

				}else if(package_type == 0xc0){
					//体脂秤，八电极 和 四电极 时的 左右脚
					if(_weightCenterData == null)continue;
					if(_weightDataCopy == null)continue;
					// Balance packages need both a center record and the stable totals; the left
					// side comes from the package and the right is derived from the totals.
					double weight_kg_l = (double)obj.get("weight_kg_l");
					int precision = (int)obj.get("precision");
					double weight_percent_l = (double)obj.get("weight_percent_l");
					double weight_percent_r = (double)obj.get("weight_percent_r");
					Integer weight_g_l = (Integer)obj.get("weight_g_l");
					Integer weight_g_r = (Integer)obj.get("weight_g_r");
					Integer kg_scale_division = (Integer)obj.get("kg_scale_division");
					Integer lb_scale_division = (Integer)obj.get("lb_scale_division");

					// Live balance readings whose left kg moved less than 0.001 are skipped.
					if(Math.abs(weight_kg_l - _weightCenterData.left_weight_kg)<0.001){
						continue;
					}
					// Right kg is the stable total minus left; for example a total of 70.0 kg and
					// left 34.6 kg give right 35.4 kg.
					double weight_kg_r_d =   _weightDataCopy.weight_kg - weight_kg_l;
					_weightCenterData.isStabilized = false;
					_weightCenterData.left_weight_g = weight_g_l;
					_weightCenterData.right_weight_g = weight_g_r;
					_weightCenterData.kg_scale_division = kg_scale_division;
					_weightCenterData.lb_scale_division = lb_scale_division;
					_weightCenterData.time = System.currentTimeMillis() / 1000;
					_weightCenterData.leftPercent = weight_percent_l;
					_weightCenterData.rightPercent = weight_percent_r;
					_weightCenterData.left_weight_kg = weight_kg_l;
					_weightCenterData.right_weight_kg = weight_kg_r_d;

					// Left lb is converted from left kg with the package's precision and right lb
					// is the stable lb total minus it; each side is then split into stones and
					// remaining pounds by toStLb.
					double weight_lb_l_d = ICCommon.kg2lb(weight_kg_l, precision);

					double weight_lb_r_d =  _weightDataCopy.weight_lb - weight_lb_l_d;
					List<Number> datas_r = toStLb( weight_lb_r_d );
					double weight_st_lb_r_d = datas_r.get(1).doubleValue();
					int weight_st_r_d =  (int)datas_r.get(0);
					List<Number> datas_l = toStLb( weight_lb_l_d );
					double weight_st_lb_l_d = datas_l.get(1).doubleValue();
					int weight_st_l_d = (int)datas_l.get(0);

					_weightCenterData.left_weight_lb = weight_lb_l_d;
					_weightCenterData.right_weight_lb = weight_lb_r_d;
					_weightCenterData.left_weight_st = weight_st_l_d;
					_weightCenterData.right_weight_st = weight_st_r_d;
					_weightCenterData.left_weight_st_lb = weight_st_lb_l_d;
					_weightCenterData.right_weight_st_lb = weight_st_lb_r_d;

					_weightCenterData.precision_kg = precision;
					_weightCenterData.precision_lb = precision;
					_weightCenterData.precision_st_lb = precision;

					postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData,  _weightCenterData.clone());
				}
				else if(package_type == 0xc4){
					//体脂秤，八电极 和 四电极 时的 左右脚 稳定后
					if(_weightCenterData == null)continue;
					// Same derivation as 0xc0, but without the change check and flagged
					// stabilized.
					if(_weightDataCopy == null)continue;
					double weight_kg_l = (double)obj.get("weight_kg_l");
					int precision = (int)obj.get("precision");
					double weight_percent_l = (double)obj.get("weight_percent_l");
					double weight_percent_r = (double)obj.get("weight_percent_r");
					Integer weight_g_l = (Integer)obj.get("weight_g_l");
					Integer weight_g_r = (Integer)obj.get("weight_g_r");
					Integer kg_scale_division = (Integer)obj.get("kg_scale_division");
					Integer lb_scale_division = (Integer)obj.get("lb_scale_division");

					double weight_kg_r_d = _weightDataCopy.weight_kg - weight_kg_l;
					_weightCenterData.isStabilized = true;
					_weightCenterData.left_weight_g = weight_g_l;
					_weightCenterData.right_weight_g = weight_g_r;
					_weightCenterData.kg_scale_division = kg_scale_division;
					_weightCenterData.lb_scale_division = lb_scale_division;
					_weightCenterData.time = System.currentTimeMillis() / 1000;
					_weightCenterData.leftPercent = weight_percent_l;
					_weightCenterData.rightPercent = weight_percent_r;
					_weightCenterData.left_weight_kg = weight_kg_l;
					_weightCenterData.right_weight_kg = weight_kg_r_d;
					double weight_lb_l_d = ICCommon.kg2lb(weight_kg_l,precision);

					double weight_lb_r_d =  _weightDataCopy.weight_lb - weight_lb_l_d;
					List<Number> datas_r = toStLb( weight_lb_r_d );
					double weight_st_lb_r_d = datas_r.get(1).doubleValue();
					int weight_st_r_d =  (int)datas_r.get(0);
					List<Number> datas_l = toStLb( weight_lb_l_d );
					double weight_st_lb_l_d = datas_l.get(1).doubleValue();
					int weight_st_l_d = (int)datas_l.get(0);

					_weightCenterData.left_weight_lb = weight_lb_l_d;
					_weightCenterData.right_weight_lb = weight_lb_r_d;
					_weightCenterData.left_weight_st = weight_st_l_d;

					_weightCenterData.right_weight_st = weight_st_r_d;
					_weightCenterData.left_weight_st_lb = weight_st_lb_l_d;
					_weightCenterData.right_weight_st_lb = weight_st_lb_r_d;

					_weightCenterData.precision_kg = precision;
					_weightCenterData.precision_lb = precision;
					_weightCenterData.precision_st_lb = precision;

					postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData,  _weightCenterData.clone());
					// Clearing the center record makes later balance packages ignored until
					// another final record creates a new one.
					_weightCenterData = null;
				}
				else if(package_type == 0xAD){
					//带单位和状态的体重数据
					int state = (int)obj.get("state");
					// 0xAD carries a unit and a state: nonzero is handled as stable and zero as
					// live.
					int unit = (int)obj.get("unit");
					double weight_kg = (double)obj.get("weight_kg");
					double weight_lb = (double)obj.get("weight_lb");
					int weight_st = (int)obj.get("weight_st");
					double weight_st_lb = (double)obj.get("weight_st_lb");
					Integer weight_g = (Integer)obj.get("weight_g");
					Integer kg_scale_division = (Integer)obj.get("kg_scale_division");
					Integer lb_scale_division = (Integer)obj.get("lb_scale_division");
					// A unit that differs from the user's is stored and posted as a map with keys
					// unit and type, in both the stable and the live path.
					ICConstant.ICWeightUnit weightUnit = ICConstant.ICWeightUnit.valueOf(unit);
					int precision_kg = (int)obj.get("precision_kg");
					int precision_lb = (int)obj.get("precision_lb");
					if(state != 0){
						//稳定
						if(weightUnit != self.userInfo.weightUnit){
							self.userInfo.weightUnit = weightUnit;
							HashMap<String,Object> unitInfo = new HashMap<>();
							unitInfo.put("unit", unit);
							unitInfo.put("type", 1);
							postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, unitInfo);
						}
						// A stable 0xAD after the stable weight was already taken ends processing
						// of the packet, after any unit change was posted.
						if(_bStabilized)return;
						if(_weightData == null){
							_weightData = new ICWeightData();
							_weightData.bfa_type = userInfo.bfaType;
						}
						// Unlike other packages, 0xAD creates the center record at the stable
						// weight, so balance packages can follow before the final record.
						_weightCenterData = new ICWeightCenterData();
						boolean isDynamic = !_bStabilized;
						_bStabilized = true;
						if(Math.abs(weight_kg - _weightData.weight_kg)>0.0001f){
							isDynamic = true;
						}
						if(!isDynamic)continue;
						_weightData.precision_kg = precision_kg;
						_weightData.precision_st_lb = precision_lb;
						_weightData.precision_lb = precision_lb;
						_weightData.weight_kg = weight_kg;
						_weightData.weight_lb = weight_lb;
						_weightData.weight_st = weight_st;
						_weightData.weight_st_lb = weight_st_lb;
						_weightDataCopy = _weightData;
						// Plain weight scales have no impedance step, so the stable weight is
						// posted as the final record at once and no timer is started.
						if(self.scanInfo.type == ICConstant.ICDeviceType.ICDeviceTypeWeightScale){
							// 体重秤没有阻抗数据，直接上报稳定体重
							_weightData.isStabilized = true;
							postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData,  _weightData.clone());
							_weightCenterData = new ICWeightCenterData();
							_isCall = true;
							_weightData = null;
							continue;
						}
						postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData,  _weightData.clone());

						final ICWeightData _weightData_app = _weightData.clone();
						_weightData_app.isStabilized = true;
						_weightData_app.temperature = _temperature;
						_weightData_app.bmi = ICAlgorithmManager.getBMI((float)_weightData.weight_kg, self.userInfo.height, userInfo.bfaType.getValue(),userInfo.peopleType.ordinal());
						// The time is stamped when the timer is scheduled, not when it fires.
						_weightData_app.time = System.currentTimeMillis() / 1000;
						_delayTimer = ICTimer.create(5*1000, new ICTimer.ICTimerCallBack() {
							@Override
							public void onCallBack() {
								if(_delayTimer != null) {
									_delayTimer.stop();
									_delayTimer = null;
								}
								_isCall = true;
								postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData,  _weightData_app);
							}
						});
						_delayTimer.start();
						continue;
					}
					//实时
					if(_bStabilized){
						if(_delayTimer != null) {
							_delayTimer.stop();
							_delayTimer = null;
						}
						// A live 0xAD after a stable one posts the held weight as final when no
						// final record was posted; _weightData is not replaced here, so the next
						// comparison is against that weight.
						if(!_isCall){
							_weightData.isStabilized = true;
							_weightData.temperature = _temperature;
							_weightData.time = System.currentTimeMillis() / 1000;
							postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
						}
					}
					_isCall = false;
					_bStabilized = false;
					_weightCenterData = null;
					_weightDataCopy = null;
					if(_weightData == null){
						_weightData = new ICWeightData();
						_weightData.bfa_type = userInfo.bfaType;
					}
					if(weightUnit != self.userInfo.weightUnit){
						self.userInfo.weightUnit = weightUnit;
						HashMap<String,Object> unitInfo = new HashMap<>();
						unitInfo.put("unit", unit);
						unitInfo.put("type", 1);
						postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, unitInfo);
					}
					// Unchanged kg readings are not posted.
					if(!(Math.abs(weight_kg - _weightData.weight_kg)>0.0001f))continue;
					_weightData.weight_g = weight_g;
					_weightData.kg_scale_division = kg_scale_division;
					_weightData.lb_scale_division = lb_scale_division;
					_weightData.precision_kg = precision_kg;
					_weightData.precision_st_lb = precision_lb;
					_weightData.precision_lb = precision_lb;
					_weightData.weight_kg = weight_kg;
					_weightData.weight_lb = weight_lb;
					_weightData.weight_st = weight_st;
					_weightData.weight_st_lb = weight_st_lb;
					_weightData.time = System.currentTimeMillis() / 1000;
					_weightData.isStabilized = false;
					postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData,  _weightData.clone());
				}
				else if(package_type == 0xCB || package_type == 0xab){
					//体脂秤 阻抗数据
					if(_isCall)continue;
					// Impedance packages are ignored once a final record is posted. Types 0xFD and
					// 0xA001 carry a measured value under data; 0xFE is handled as a test fill.
					Integer type = (Integer)obj.get("type");
					Map<String, Object> dataMap = (Map<String, Object>) obj.get("data");
					if (type == 0xFD || type == 0xA001) {
						//imp
						if(_weightData == null)continue;
						Integer data_status = (Integer)dataMap.get("state");

						// State 1 carries an impedance under adc. When the scale computes results,
						// the value is only stored for the later 0x01 package; otherwise a
						// positive value stops the timer and produces the final record, while zero
						// or below leaves the timer to post the weight-only record.
						if(data_status == 1){
							double imp = (double)dataMap.get("adc");
							Integer sex = userInfo.sex.ordinal();
							Integer height = userInfo.height;
							Integer age = userInfo.age;
							float weight = (float)_weightData.weight_kg;
							if (!_is_app_calc){
								_weightData.imp = imp;
							}else {

								_weightData.bmi = ICAlgorithmManager.getBMI(weight, height, userInfo.bfaType.getValue(), userInfo.peopleType.ordinal());

								if(!(imp > 0)){
									ICLoggerHandler.logInfo(device.getMacAddr(), "imp...");

								}else {
									if (_delayTimer != null) {
										_delayTimer.stop();
										_delayTimer = null;
									}
									_weightData.isStabilized = true;
									_weightData.temperature = _temperature;
									_weightData.time = System.currentTimeMillis() / 1000;

									_weightData.imp = imp;
									// Values under 300 use ICBodyFatAlgorithms with the default
									// algorithm type and the normal people type; other values use
									// ICAlgorithmManager with the user's algorithm and people
									// types and an extra argument of 0.
									if(_weightData.imp < 300){
										_weightData.bfa_type = ICCommon.getDefaultBFAType();
										ICBodyFatAlgorithmsParams params = new ICBodyFatAlgorithmsParams();
										params.weight = weight;
										params.height = userInfo.height;
										params.sex = ICBodyFatAlgorithmsSex.valueOf(userInfo.sex.ordinal());
										params.age = userInfo.age;
										params.imp1 = _weightData.imp;
										params.algType = ICBodyFatAlgorithmsType.valueOf(_weightData.bfa_type.getValue());
										params.peopleType = ICBodyFatAlgorithmsPeopleType.ICBodyFatAlgorithmsPeopleTypeNormal;

										ICBodyFatAlgorithmsResult result = ICBodyFatAlgorithms.calc(params);
										_weightData.bmi = result.bmi;
										_weightData.bodyFatPercent = result.bfr;
										_weightData.subcutaneousFatPercent = result.subcutfat;
										_weightData.visceralFat = result.vfal;
										_weightData.musclePercent = result.muscle;
										_weightData.bmr = result.bmr;
										_weightData.boneMass = result.bone;
										_weightData.moisturePercent = result.water;
										_weightData.physicalAge = result.age;
										_weightData.proteinPercent = result.protein;
										_weightData.smPercent = result.sm;
										_weightData.bodyScore = result.bodyScore;


									}else {
										_weightData.bmi = ICAlgorithmManager.getBMI(weight, height, userInfo.bfaType.getValue(), userInfo.peopleType.ordinal());
										_weightData.bodyFatPercent = ICAlgorithmManager.getBodyFatPercent(imp, 0, sex, age, weight, height, userInfo.bfaType.getValue(), userInfo.peopleType.ordinal());
										_weightData.subcutaneousFatPercent = ICAlgorithmManager.getSubcutaneousFatPercent(imp, 0, sex, age, weight, height, userInfo.bfaType.getValue(), userInfo.peopleType.ordinal());
										_weightData.visceralFat = ICAlgorithmManager.getVisceralFat(imp, 0, sex, age, weight, height, userInfo.bfaType.getValue(), userInfo.peopleType.ordinal());
										_weightData.musclePercent = ICAlgorithmManager.getMusclePercent(imp, 0, sex, age, weight, height, userInfo.bfaType.getValue(), userInfo.peopleType.ordinal());
										_weightData.bmr = ICAlgorithmManager.getBMR(imp, 0, sex, age, weight, height, userInfo.bfaType.getValue(), userInfo.peopleType.ordinal());
										_weightData.boneMass = ICAlgorithmManager.getBoneMass(imp, 0, sex, age, weight, height, userInfo.bfaType.getValue(), userInfo.peopleType.ordinal());
										_weightData.moisturePercent = ICAlgorithmManager.getMoisturePercent(imp, 0, sex, age, weight, height, userInfo.bfaType.getValue(), userInfo.peopleType.ordinal());
										_weightData.physicalAge = ICAlgorithmManager.getPhysicalAge(imp, 0, sex, age, weight, height, userInfo.bfaType.getValue(), userInfo.peopleType.ordinal());
										_weightData.proteinPercent = ICAlgorithmManager.getProtein(imp, 0, sex, age, weight, height, userInfo.bfaType.getValue(), userInfo.peopleType.ordinal());
										_weightData.smPercent = ICAlgorithmManager.getSkeletalMuscle(imp, 0, sex, age, weight, height, userInfo.bfaType.getValue(), userInfo.peopleType.ordinal());
									}
									// Marks the measurement finished, posts the full record and
									// opens the balance stage with a new center record.
									_isCall = true;
									postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
									_weightData = null;
									_weightCenterData = new ICWeightCenterData();
								}
							}
						} else if(data_status == 2) {
							// State 2 posts the stable weight at once with BMI only, without
							// waiting for the timer.
							if (_isCall)continue;
							if(_delayTimer != null) {
								_delayTimer.stop();
								_delayTimer = null;
							}
							Integer height = userInfo.height;
							float weight = (float)_weightData.weight_kg;
							_weightData.isStabilized = true;
							_weightData.temperature = _temperature;
							_weightData.time = System.currentTimeMillis()/1000;

							_weightData.bmi = ICAlgorithmManager.getBMI(weight, height, userInfo.bfaType.getValue(),userInfo.peopleType.ordinal());
							postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData,  _weightData.clone());

							_isCall = true;
							_weightData = null;
							_weightCenterData = new ICWeightCenterData();
						}
					}else  if(type == 0xFE){
						//测试
						if(!_is_app_calc && _weightData != null)continue;
						// The fill runs only when the configuration flag is_fill_adc is set, the
						// app computes results and a record exists; it then uses a fixed impedance
						// of 520 through the same ICAlgorithmManager calls as a measured value.
						if(!ICConfigManager.shared().is_fill_adc)continue;
						if(!_is_app_calc ||  _weightData == null)continue;
						double imp = 520;
						Integer sex = userInfo.sex.ordinal();
						Integer height = userInfo.height;
						Integer age = userInfo.age;
						float weight = (float)_weightData.weight_kg;
						_weightData.bmi = ICAlgorithmManager.getBMI(weight, height, userInfo.bfaType.getValue(),userInfo.peopleType.ordinal());
						if(_delayTimer != null) {
							_delayTimer.stop();
							_delayTimer = null;
						}
						_weightData.isStabilized = true;
						_weightData.temperature = _temperature;
						_weightData.time = System.currentTimeMillis()/1000;

						_weightData.imp = imp;
						_weightData.bmi = ICAlgorithmManager.getBMI(weight, height, userInfo.bfaType.getValue(),userInfo.peopleType.ordinal());
						_weightData.bodyFatPercent = ICAlgorithmManager.getBodyFatPercent(imp, 0, sex, age, weight, height, userInfo.bfaType.getValue(),userInfo.peopleType.ordinal());
						_weightData.subcutaneousFatPercent = ICAlgorithmManager.getSubcutaneousFatPercent(imp, 0, sex,age, weight, height, userInfo.bfaType.getValue(),userInfo.peopleType.ordinal());
						_weightData.visceralFat = ICAlgorithmManager.getVisceralFat(imp, 0, sex, age, weight, height, userInfo.bfaType.getValue(),userInfo.peopleType.ordinal());
						_weightData.musclePercent = ICAlgorithmManager.getMusclePercent(imp, 0, sex,age, weight, height, userInfo.bfaType.getValue(),userInfo.peopleType.ordinal());
						_weightData.bmr = ICAlgorithmManager.getBMR(imp, 0, sex,age, weight, height, userInfo.bfaType.getValue(),userInfo.peopleType.ordinal());
						_weightData.boneMass = ICAlgorithmManager.getBoneMass(imp, 0, sex, age,weight, height, userInfo.bfaType.getValue(),userInfo.peopleType.ordinal());
						_weightData.moisturePercent = ICAlgorithmManager.getMoisturePercent(imp, 0, sex,age, weight, height, userInfo.bfaType.getValue(),userInfo.peopleType.ordinal());
						_weightData.physicalAge = ICAlgorithmManager.getPhysicalAge(imp, 0, sex,age, weight, height, userInfo.bfaType.getValue(),userInfo.peopleType.ordinal());
						_weightData.proteinPercent = ICAlgorithmManager.getProtein(imp, 0, sex,age, weight, height, userInfo.bfaType.getValue(),userInfo.peopleType.ordinal());
						_weightData.smPercent = ICAlgorithmManager.getSkeletalMuscle(imp, 0, sex,age, weight, height, userInfo.bfaType.getValue(),userInfo.peopleType.ordinal());

						_isCall = true;
						postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData,  _weightData.clone());
						_weightData = null;
						_weightCenterData = new ICWeightCenterData();
					}

				}else if(package_type == 0x01){
					// 0x01 carries results computed by the scale and is used only after a 0x10
					// package turned off app calculation and while a record exists; skeletal
					// muscle is not in the package and is computed here from the integer part of
					// the impedance.
					if(_is_app_calc)continue;
					if(_weightData == null)continue;
					double imp = (double)obj.get("adc");
					_weightData.isStabilized = true;
					_weightData.temperature = _temperature;

					_weightData.imp = imp;
					_weightData.bmi = (double)obj.get("bmi");
					_weightData.bodyFatPercent = (double)obj.get("fatRate");
					_weightData.subcutaneousFatPercent = (double)obj.get("subcutaneousFat");
					_weightData.visceralFat = (double)obj.get("visceralFat");
					_weightData.musclePercent = (double)obj.get("muscle");
					_weightData.bmr = (int)((double)obj.get("bmr"));
					_weightData.boneMass = (double)obj.get("boneMass");
					_weightData.moisturePercent = (double)obj.get("moisture");
					_weightData.physicalAge = (int)obj.get("physicalAge");
					_weightData.proteinPercent = (double)obj.get("proteinRate");
					if(_delayTimer != null) {
						_delayTimer.stop();
						_delayTimer = null;
					}
					_isCall = true;

					// data_calc_type 1 is set only on records filled from the scale's own results.
					_weightData.data_calc_type = 1;
					double imp_int = (int)_weightData.imp;

					Integer sex = self.userInfo.sex.ordinal();
					_weightData.smPercent = ICAlgorithmManager.getSkeletalMuscle(imp_int,0,sex,userInfo.age,_weightData.weight_kg,userInfo.height,userInfo.bfaType.getValue(),self.userInfo.peopleType.ordinal());



					_weightData.time = System.currentTimeMillis()/1000;
					postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData,  _weightData.clone());
					_weightData = null;
					_weightCenterData = new ICWeightCenterData();
				}else if(package_type == 0x10){
					// From here on, impedance is only stored and body composition comes from 0x01
					// packages; only initWorker sets _is_app_calc back to true.
					_is_app_calc = false;
				}
			}

			// An empty decode of a complete packet is logged with its bytes in hex.
			if(objs.size() == 0){
				ICLoggerHandler.logWarn(device.getMacAddr(), "decode failed:%s", ICCommon.byte2hex(packet_data.data));
			}
		}else if(packet_data.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusImperfect){

		}else if(packet_data.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusVerifyError){
			ICLoggerHandler.logWarn(device.getMacAddr(), "verify data error");
		}
	}

	/**
	 * Queues command 1 through the with-response queue regardless of _bWriteWithResp.
	 */
	private void readHistoryData() {
		HashMap<String,Object> params = new HashMap<>();
		params.put("device_type",getDeviceType());
		List<byte[]> datas = _protocolHandler.encodeData(params,1);
		addWriteDatasNoEventId(datas);
	}

	/**
	 * Converts the raw 0x07 weight to grams by shifting decimal places: with _point_src 2, raw
	 * 7046 becomes 70460; a _point_src above 3 gives a fractional factor and the cast truncates.
	 */
	private int toG(int w) {
		return  (int)(w * Math.pow(10, 3 - _point_src));
	}

	/**
	 * Shifts the raw value to _point_kg decimals, rounds half up on the next digit, then shifts
	 * back. Example: raw 7046, _point_src 2, _point_kg 1 give 704.6, next digit 6, so 705 and 70.5
	 * kg.
	 */
	private double  toKg(Integer w) {
		double weight = w / Math.pow(10, _point_src) * Math.pow(10, _point_kg);
		int w1 = (int)(weight % 1 * 10);
		if(w1>=5){
			weight+=1;
		}
		weight = ((int)weight)/Math.pow(10, _point_kg);
		return weight;
	}

	/**
	 * Multiplies by 22046 and divides by 10000 in int arithmetic before scaling, then truncates to
	 * _point_lb decimals. Example: raw 7046 gives 15533, then 155.33 with _point_src 2 and 155.3
	 * with _point_lb 1. The int product leaves its range from a raw value of 97,410 upward.
	 */
	private double toLb(Integer w) {
		double weight = (w * 22046 / 10000) / Math.pow(10, _point_src) * Math.pow(10, _point_lb);
		weight = ((int)weight)/Math.pow(10, _point_lb);
		return weight;
	}

	/**
	 * Splits pounds into whole stones of 14 lb, truncated, and the remaining pounds, returned as
	 * an Integer then a Double. Example: 155.3 lb gives 11 st and about 1.3 lb.
	 */
	private List<Number> toStLb(double w) {
		int wst = (int)(w/14);
		double wLb = w - wst * 14.0f;
		List<Number> result = new ArrayList<>();
		result.add( wst);
		result.add( wLb);
		return result;
	}

	/**
	 * Sends command 3 with the current Unix time in seconds, cast to int.
	 */
	private void updateTime() {
		HashMap<String,Object> params = new HashMap<>();
		params.put("device_type",getDeviceType());
		params.put("time",(int)(System.currentTimeMillis()/1000));
		List<byte[]> datas = _protocolHandler.encodeData(params,3);
		if(!_bWriteWithResp){
			for (byte[] data : datas) {
				writeData(data,
						SERVICE_UUID,
						CHARACTERISTICS_WRITE_UUID,
						ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse
				);
			}
		}else {
			addWriteDatasNoEventId(datas);
		}
	}


	/**
	 * Sends command 4 with the unit's protocol value.
	 */
	private void updateUnit(ICConstant.ICWeightUnit unit) {
		ICLoggerHandler.logInfo(device.getMacAddr(),"update weight unit:%s",unit);

		HashMap<String,Object> params = new HashMap<>();
		params.put("device_type",getDeviceType());
		params.put("unit",unit.getValue());
		List<byte[]> datas = _protocolHandler.encodeData(params,4);
		if(!_bWriteWithResp){
			for (byte[] data : datas) {
				writeData(data,
						SERVICE_UUID,
						CHARACTERISTICS_WRITE_UUID,
						ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse
				);
			}
		}else {
			addWriteDatasNoEventId(datas);
		}
	}

	/**
	 * Sends command 2 with sex as the enum ordinal, age, height and the user index.
	 */
	private void updateUserInfo() {


		HashMap<String,Object> params = new HashMap<>();
		params.put("device_type",getDeviceType());
		params.put("sex",userInfo.sex.ordinal());
		params.put("age",userInfo.age);
		params.put("height",userInfo.height);
		params.put("user_index",self.userInfo.userIndex);
		List<byte[]> datas = _protocolHandler.encodeData(params,2);
		if(!_bWriteWithResp){
			for (byte[] data : datas) {
				writeData(data,
						SERVICE_UUID,
						CHARACTERISTICS_WRITE_UUID,
						ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse
				);
			}
		}else {
			addWriteDatasNoEventId(datas);
		}
	}


	/**
	 * Advances the queue after a write result or a 0xcc acknowledgement: moves to the next packet
	 * of the head, and past its last packet removes the head and starts packet 0 of the next. With
	 * an empty queue it resets the index and clears the writing flag so addWriteDatas can start
	 * again. Example: a head of 2 packets at index 1 goes to index 2, is removed, and the next
	 * object's first packet is written.
	 */
	private void writeNext() {
		if(_writeDatas.size() == 0){
			_writeIndex = 0;
			_isWriting = false;
			return;
		}
		_writeIndex++;
		// Cleared before the decision so it stays false when nothing is left to write.
		_isWriting = false;

		List<byte[]> datas = _writeDatas.get(0).datas;
		if(_writeIndex>=datas.size()){
			_writeIndex = 0;
			_writeDatas.remove(0);
			if(_writeDatas.size() != 0){
				datas = _writeDatas.get(0).datas;
			}else {
				datas = null;
			}
		}

		if(datas != null) {
			_isWriting = true;
			writeData(
					datas.get(_writeIndex),
					SERVICE_UUID,
					CHARACTERISTICS_WRITE_UUID,
					ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse
			);
		}

	}

	/**
	 * Stops any pending fallback timer before base cleanup so it cannot post after the worker
	 * ends.
	 */
	@Override
	public void dealloc() {
		if(_delayTimer != null){
			_delayTimer.stop();
			_delayTimer = null;
		}
		super.dealloc();
	}

	// 初始化 worker， 建立连接
	@Override
	public void initWorker() {
		// All measurement and queue state is reset and the protocol handler created before
		// connect(), since connection callbacks and incoming data use them. _is_app_calc starts
		// true, so the app computes body composition until a 0x10 package arrives.
		_is_get_point = false;
		// 初始化变量内容
		_isCall = false;
		_bWriteWithResp = false;
		_isWriting = false;
		_temperature = 0;
		_writeDatas = new ArrayList<>();
		_writeIndex = 0;
		_bWriteUser = false;
		_bStabilized = false;
		_is_app_calc = true;
		_protocolHandler = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerScale);
		connect();
	}

	// 处理蓝牙状态变更
	@Override
	public void onBleStateChange(ICConstant.ICBleState state) {
		// 结束 worker
		postWorkerOver();
	}

	// 处理设备连接状态变更
	@Override
	public void onConnectState(ICConstant.ICDeviceConnectState state, Exception e) {
		// A connection starts the setup chain: services, then characteristics, then notifications,
		// then the setup commands. Any other state stops the timer, clears the stability flag and
		// ends the worker before posting Disconnected.
		if (state == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
			discoverServices();
		} else {
			if(_delayTimer != null){
				_delayTimer.stop();
				_delayTimer = null;
			}
			_bStabilized = false;
			postWorkerOver();
			postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeDisConnected,null);
		}
	}

	/**
	 * Records whether the write characteristic supports write-with-response, then enables
	 * notifications; a different service cancels the connection. Without a matching write
	 * characteristic, _bWriteWithResp keeps its false value from initWorker.
	 */
	@Override
	public void onDiscoverCharacteristics(String service_uuid, List<ICBleCharacteristicModel> models, Exception e) {
		// 发现服务
		if (service_uuid.equalsIgnoreCase(SERVICE_UUID)) {
			for (ICBleCharacteristicModel item : models) {
				// 获取写服务
				if (item.characteristic.equalsIgnoreCase(CHARACTERISTICS_WRITE_UUID)) {
					if ((item.property & ICBleUBaseModel.ICBleCharacteristicProperty.ICBleCharacteristicPropertyWrite.getValue()) > 0) {
						_bWriteWithResp = true;
					}
				}
			}
			// Enabling notifications leads to onUpdateNotificationState, which sends the setup
			// commands.
			setNotify(true, SERVICE_UUID, CHARACTERISTICS_NOTIFY_UUID);
		}else {
			cancelConnect();
		}
	}

	// 发现 ble 服务
	@Override
	public void onDiscoverServices(List<String> services, Exception e) {
		// Characteristics are requested for the one known service, whatever services were
		// reported.
		discoverCharacteristics(SERVICE_UUID);
	}

	/**
	 * Only the scale-unit setting is handled: it updates the user's unit and sends the unit
	 * command; every other code is answered as not supported.
	 */
	@Override
	public void onSettingCmdEvent(Integer callbackId, ICSettingPublishEvent.ICSettingPublishCode code, Object data) {
		if (code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetScaleUnit) {
			ICConstant.ICWeightUnit unit = (ICConstant.ICWeightUnit) data;
			self.userInfo.weightUnit = unit;
			updateUnit(unit);
		}else {
			self.postFeedBackSettingEvent(callbackId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
		}
	}


	/**
	 * Sends the setup commands once notifications are on. In with-response mode they are queued
	 * and Connected is posted from the first successful type 3 acknowledgement; in the other mode
	 * each command is written again right after the first send and Connected is posted at once.
	 */
	@Override
	public void onUpdateNotificationState(String service_uuid, ICBleCharacteristicModel c_uuid, Exception e) {
		updateUserInfo();

		if(_bWriteWithResp){
			updateTime();
			updateUnit(userInfo.weightUnit);
		}else {
			updateUserInfo();
			updateTime();
			updateTime();
			updateUnit(userInfo.weightUnit);
			updateUnit(userInfo.weightUnit);
			postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected,  null );
		}
	}

	/**
	 * Resends user info on every change, and the unit only when it differs from the old user's.
	 */
	@Override
	public void onUpdateUserInfo(ICUserInfo newUser, ICUserInfo oldUser) {
		updateUserInfo();
		if(newUser.weightUnit != oldUser.weightUnit){
			updateUnit(newUser.weightUnit);
		}
	}

	/**
	 * A 20-byte frame starting 0xAC whose third byte is 0xFF is held instead of decoded; when the
	 * next 20-byte frame starts with 0x01, the held frame and then that frame go to the decoder
	 * together. Everything else is decoded directly, and a held frame stays until such a frame or
	 * a replacing frame arrives.
	 */
	@Override
	public void onUploadData(byte[] data, String service_uuid, ICBleCharacteristicModel c_uuid, Exception e) {
		if (service_uuid.equalsIgnoreCase(SERVICE_UUID)) {
			if(data.length == 20){
				ICStreamBuffer streamBuffer = ICStreamBuffer.createWithData(data);
				int firstByte = streamBuffer.ReadByte();
				if(firstByte == 0xAC){
					streamBuffer.Skip(1);
					int thirdByte = streamBuffer.ReadByte();
					if(thirdByte == 0xFF){

						_historyData = data;
						return;
					}
				}
				else {
					// Only the result of the second addData call is handled; the held frame's own
					// result is not examined.
					if(firstByte == 0x01 && _historyData != null && _historyData.length > 0 ){
						_protocolHandler.addData(_historyData);

						ICBleProtocolPacketData packet_data = _protocolHandler.addData(data);
						_historyData = null;
						handlePacketData(packet_data,c_uuid.characteristic);
						return;
					}
				}
			}

			ICBleProtocolPacketData packet_data = _protocolHandler.addData(data);
			handlePacketData(packet_data,c_uuid.characteristic);
		}
	}

	/**
	 * The exception is not examined, so every write result, failed or not, advances the queue;
	 * with an empty queue writeNext only resets its state.
	 */
	@Override
	public void onWriteResult(String service_uuid, ICBleCharacteristicModel c_uuid, Exception e) {
		writeNext();
	}
}
