/*
 * Turns BLE scan advertisements from a broadcast body scale into weight, body-composition and
 * left/right balance uploads. onScanDevice feeds each advertisement's manufacturer data into a
 * protocol decoder, and handlePacketData dispatches the decoded map on its package_type. One
 * measurement cycle lives in shared fields: _weightData holds the reading, _bStabilized and
 * _isCall track whether it is stable and whether its final result was posted, and a timer started
 * by delayCall posts that result if no impedance packet ends the cycle first. Balance packets run
 * only while _weightCenterData is non-null. For deviceSubType 2, unit changes are pushed back to
 * the scale as encoded advertisements.
 */
package cn.galvilio.icdevicemanager.manager.worker.scale;

import android.os.Build;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icbleprotocol.ICBleProtocolPacketData;
import cn.galvilio.icdevicemanager.common.ICAlgorithmManager;
import cn.galvilio.icdevicemanager.common.ICCommon;
import cn.galvilio.icdevicemanager.common.ICLoggerHandler;
import cn.galvilio.icdevicemanager.common.ICTimer;
import cn.galvilio.icdevicemanager.manager.worker.base.ICBaseWorker;
import cn.galvilio.icdevicemanager.model.data.ICWeightCenterData;
import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUScanDeviceModel;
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

/**
 * A cycle goes through unstable packets, then stable packets, then an optional impedance packet or
 * the delay timer, then optional balance packets. An unstable 0xce, 0xae or 0xad packet arriving
 * after a stable one posts any unposted stable reading and resets the cycle.
 */
public class ICWeightScaleBroadcastWoker extends ICBaseWorker {
    /**
     * Decoder for scan advertisements; initWorker creates it for every subtype, and onScanDevice
     * and handlePacketData use it.
     */
    private ICBleProtocol _protocolHandler;
    /**
     * Encoder for unit-change advertisements. It is created only when deviceSubType is 2, and only
     * updateUnit reads it, behind the same _bSupportUnitChange flag.
     */
    private ICBleProtocol _protocolHandlerApp;
    /**
     * True once the current cycle's final result has been posted. delayCall, stopDelayAndCall,
     * 0xa9, 0xcb/0xab and 0xa6 check it so they do not post a second final result, and the next
     * unstable 0xce, 0xae or 0xad packet clears it.
     */
    private boolean _isCall;
    /**
     * True after a stable packet in this cycle. Further stable packets then only restart the
     * timer, and an unstable packet that finds it true posts the stable reading.
     */
    private boolean _bStabilized;
    /**
     * Reading of the current cycle; new packets are compared against it so only changed values are
     * posted. Final-result paths set it to null, which makes the impedance packets return until an
     * unstable or stable packet creates a new one.
     */
    private ICWeightData _weightData;
    /**
     * True only when deviceSubType is 2. When true, the app's unit is pushed to the scale; when
     * false, the scale's reported unit is copied into the user info.
     */
    private boolean _bSupportUnitChange;
    /**
     * Epoch seconds of the last unit push, stored as int; checkWeight allows a new push only after
     * more than 2 seconds have passed since it.
     */
    private int _nLastChangeUnitTime;
    /**
     * Set by checkWeight after it pushes a unit; it blocks further pushes until the 2 second
     * window measured from _nLastChangeUnitTime has passed.
     */
    private boolean _bStartChange;
    /**
     * Last temperature read from a 0xce, 0xca or 0xa9 packet. It is copied into the stabilized
     * results built by the timer, by the flush of a stable reading and by the impedance packets,
     * and only initWorker resets it.
     */
    private double _temperature;
    /**
     * Pending timer started by delayCall; stopDelayCall stops and clears it, and dealloc stops it
     * before the base teardown.
     */
    private ICTimer _delayTimer;
    /**
     * Left/right balance result; while it is null, balance packets return. A final weight result
     * creates a fresh one, and a 0xa4 packet or a new unstable packet clears it.
     */
    private ICWeightCenterData _weightCenterData;
    /**
     * Stable total that the balance packets split into left and right. It is assigned the same
     * object as _weightData, not a clone, so it stays readable after _weightData is set to null.
     */
    private ICWeightData _weightDataCopy;

    /**
     * Resets the cycle flags, builds the decoder and, for subtype 2, the unit encoder, reports the
     * worker as connected, and starts scanning last, after both handlers exist.
     */
    @Override
    public void initWorker() {
        _isCall = false;
        _bStabilized = false;
        _bSupportUnitChange = false;
        _bStartChange = false;
        _temperature = 0;
        _nLastChangeUnitTime = 0;
        _protocolHandler = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerBroadcastScale);
        // Subtype 2 is the only case that enables two-way unit change.
        if (self.scanInfo.deviceSubType == 2) {
            _bSupportUnitChange = true;
            _protocolHandlerApp = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerAppBoradcast);
        }
        // The connected event is posted with no payload, before any scan data is handled.
        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, null);
        startScan();
    }

    /**
     * Any BLE state change ends the worker; the state value is not examined.
     */
    @Override
    public void onBleStateChange(ICConstant.ICBleState state) {
        postWorkerOver();
    }

    /**
     * The pending delay timer is stopped before the base teardown, so no delayed upload is left
     * scheduled.
     */
    @Override
    public void dealloc() {
        if (_delayTimer != null) {
            this._delayTimer.stop();
            _delayTimer = null;
        }
        super.dealloc();
    }

    /**
     * Scan results without manufacturer data are skipped.
     */
    @Override
    public void onScanDevice(ICBleUScanDeviceModel model) {
        byte[] data = model.manfactureData;
        if (data != null) {
            // addData returns a status, and only a Perfect status carries a complete packet for
            // decodeData.
            ICBleProtocolPacketData pd = _protocolHandler.addData(data);
            // handlePacketData does not read its second argument.
            handlePacketData(pd, "A");
        }
    }

    /**
     * Dispatches one packet on its package_type and updates the cycle state. Error and
     * verify-error statuses are only logged, and imperfect packets are ignored until the decoder
     * reports a complete one.
     */
    private void handlePacketData(ICBleProtocolPacketData pd, String s) {
        // 解析
        if (pd.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusError) {
            // 数据完整性错误
            ICLoggerHandler.logWarn(this.device.getMacAddr(), "packet data error");

        } else if (pd.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusImperfect) {
            // not ready

        } else if (pd.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusPerfect) {
            // 完整数据
            List<Map<String, Object>> ret = _protocolHandler.decodeData(pd.data, 0);
            // Only the first decoded map is used; an empty result falls through to the
            // decode-failure log at the end.
            if (ret.size() > 0) {
                Map<String, Object> m = ret.get(0);
                // package_type is unboxed by the == comparisons below, so a map without this key
                // throws a NullPointerException.
                Integer package_type = (Integer) m.get("package_type");
                // Every decoded result is logged before dispatch.
                ICLoggerHandler.logInfo(this.device.getMacAddr(), "decode data:%s", ICCommon.convertArrayToString(ret));
                // Unstable weight packets; only the 0xce form checks has_temperature.
                if (package_type == 0xce || package_type == 0xae) {// 协议xce, xae
                    // 重量不稳定
                    if (_bStabilized) {
                        // The timer is stopped first so it cannot post the same reading a second
                        // time.
                        this.stopDelayCall();
                        if (_isCall == false) {
                            _weightData.isStabilized = true;
                            _weightData.temperature = _temperature;
                            _weightData.time = System.currentTimeMillis() / 1000L;
                            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                        }
                    }
                    // A new cycle starts here. Clearing the flags lets the next stable packet post
                    // again, and clearing the balance state makes balance packets return until a
                    // new final result exists.
                    _isCall = false;
                    _bStabilized = false;
                    // A reading kept from the previous cycle is reused, so the change check below
                    // compares against the last posted weight. Only a null reading is replaced by
                    // a fresh object that carries the user's bfa type.
                    if (_weightData == null) {
                        _weightData = new ICWeightData();
                        _weightData.bfa_type = self.userInfo.bfaType;
                    }
                    _weightCenterData = null;
                    _weightDataCopy = null;

                    // The decoded map supplies weight in kg, lb, st plus lb and grams together, so
                    // no unit conversion is done here.
                    double weight_kg = (Double) m.get("weight_kg");
                    double weight_lb = (Double) m.get("weight_lb");
                    Integer weight_st = (Integer) m.get("weight_st");
                    double weight_st_lb = (Double) m.get("weight_st_lb");
                    Integer weight_g = (Integer) m.get("weight_g");
                    Integer kg_scale_division = (Integer) m.get("kg_scale_division");
                    Integer lb_scale_division = (Integer) m.get("lb_scale_division");
                    Integer precision = (Integer) m.get("precision");
                    Integer has_temperature = (Integer) m.get("has_temperature");
                    Integer unit = (Integer) m.get("unit");
                    ICConstant.ICWeightUnit unit_value = ICConstant.ICWeightUnit.valueOf(unit);
                    // checkWeight acts only for subtype 2. For other subtypes, the block below
                    // copies a differing scale unit into the user info and posts a map with the
                    // unit and type 1, once per change.
                    checkWeight(unit_value);
                    if (_bSupportUnitChange == false) {
                        if (unit_value != self.userInfo.weightUnit) {
                            self.userInfo.weightUnit = unit_value;
                            HashMap<String, Object> userMap = new HashMap<>();
                            userMap.put("unit", unit);
                            userMap.put("type", 1);
                            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, userMap);
                        }
                    }

                    // A packet is posted only if the weight moved by more than 0.0001, or, for
                    // 0xce, the temperature moved by more than 0.001. For example, 62.30 followed
                    // by 62.30 posts nothing, while 62.30 followed by 62.35 posts once.
                    boolean bchanged = false;
                    if (package_type == 0xce) {
                        if (Math.abs(weight_kg - _weightData.weight_kg) > 0.0001f)
                            bchanged = true;
                        //判断是否有体温数据
                        if (has_temperature == 1) {
                            // The temperature is written to _temperature and the reading before
                            // the change check, so it is kept even if the weight did not move.
                            double temperature = (Double) m.get("temperature");
                            if (Math.abs(temperature - _weightData.temperature) > 0.001f) {
                                _temperature = temperature;
                                _weightData.temperature = (temperature);
                                bchanged = true;
                            }
                        }
                    } else {
                        if (Math.abs(weight_kg - _weightData.weight_kg) > 0.0001f)
                            bchanged = true;
                    }

                    // Unchanged packets return here without touching time or isStabilized.
                    if (bchanged == false)
                        return;

                    _weightData.weight_g = weight_g;
                    _weightData.kg_scale_division = kg_scale_division;
                    _weightData.lb_scale_division = lb_scale_division;
                    _weightData.precision_kg = precision;
                    // These packets carry a single precision, so the lb and st:lb precisions reuse
                    // it.
                    _weightData.precision_st_lb = _weightData.precision_lb = (precision);
                    _weightData.weight_kg = weight_kg;
                    _weightData.weight_lb = weight_lb;
                    _weightData.weight_st = weight_st;
                    _weightData.weight_st_lb = weight_st_lb;
                    _weightData.time = System.currentTimeMillis() / 1000L;
                    _weightData.isStabilized = false;
                    // The reading is marked unstable and posted as a clone, while _weightData
                    // stays the cycle's working object.
                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());

                } else if (package_type == 0xa9) {// 协议xa9
                    // 0xa9 unstable packets always carry a temperature. Unlike 0xce, they never
                    // post a stable reading or reset the cycle, and once the final result is out
                    // they return right after the unit sync.
                    Integer unit = (Integer) m.get("unit");
                    ICConstant.ICWeightUnit unit_value = ICConstant.ICWeightUnit.valueOf(unit);
                    checkWeight(unit_value);
                    if (_bSupportUnitChange == false) {
                        if (unit_value != self.userInfo.weightUnit) {
                            self.userInfo.weightUnit = unit_value;
                            HashMap<String, Object> userMap = new HashMap<>();
                            userMap.put("unit", unit);
                            userMap.put("type", 1);
                            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, userMap);
                        }
                    }
                    if (_isCall) {
                        return;
                    }

                    double temperature = (Double) m.get("temperature");
                    double weight_kg = (Double) m.get("weight_kg");
                    double weight_lb = (Double) m.get("weight_lb");
                    Integer weight_st = (Integer) m.get("weight_st");
                    double weight_st_lb = (Double) m.get("weight_st_lb");
                    Integer weight_g = (Integer) m.get("weight_g");
                    Integer kg_scale_division = (Integer) m.get("kg_scale_division");
                    Integer lb_scale_division = (Integer) m.get("lb_scale_division");
                    Integer precision = (Integer) m.get("precision");
                    if (_weightData == null) {
                        _weightData = new ICWeightData();
                        _weightData.bfa_type = self.userInfo.bfaType;
                    }
                    // The temperature is stored before the change check, so a packet with the same
                    // weight still updates it but posts nothing.
                    _temperature = temperature;
                    _weightData.temperature = temperature;
                    if (!(Math.abs(weight_kg - _weightData.weight_kg) > 0.0001f))
                        return;

                    _weightData.weight_g = weight_g;
                    _weightData.kg_scale_division = kg_scale_division;
                    _weightData.lb_scale_division = lb_scale_division;
                    _weightData.precision_kg = precision;
                    _weightData.precision_st_lb = _weightData.precision_lb = (precision);
                    _weightData.weight_kg = weight_kg;
                    _weightData.weight_lb = weight_lb;
                    _weightData.weight_st = weight_st;
                    _weightData.weight_st_lb = weight_st_lb;
                    _weightData.isStabilized = false;
                    _weightData.time = System.currentTimeMillis() / 1000L;
                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());

                } else if (package_type == 0xad) {// 协议xad
                    // 0xad packets carry a state flag: non-zero is handled as stable and zero as
                    // unstable. dianji 1 gives electrode 8 and any other value gives 4, and
                    // supportHr 1 sets isSupportHR.
                    int dianji = (Integer) m.get("dianji");
                    int hr = (Integer) m.get("supportHr");
                    int state = (Integer) m.get("state");
                    int unit = (Integer) m.get("unit");
                    double weight_kg = (Double) m.get("weight_kg");
                    double weight_lb = (Double) m.get("weight_lb");
                    int weight_st = (Integer) m.get("weight_st");
                    double weight_st_lb = (Double) m.get("weight_st_lb");
                    int weight_g = (Integer) m.get("weight_g");
                    Integer kg_scale_division = (Integer) m.get("kg_scale_division");
                    Integer lb_scale_division = (Integer) m.get("lb_scale_division");
                    ICConstant.ICWeightUnit weight_unit = ICConstant.ICWeightUnit.valueOf(unit);
                    int precision_kg = (Integer) m.get("precision_kg");
                    int precision_lb = (Integer) m.get("precision_lb");

                    // Stable 0xad branch.
                    if (state != 0) {
                        checkWeight(weight_unit);
                        if (_bSupportUnitChange == false) {
                            if (weight_unit != self.userInfo.weightUnit) {
                                self.userInfo.weightUnit = weight_unit;
                                HashMap<String, Object> userMap = new HashMap<>();
                                userMap.put("unit", unit);
                                userMap.put("type", 1);
                                postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, userMap);
                            }
                        }

                        // 稳定
                        if (_bStabilized) {
                            // Once stable, each further stable packet only restarts the timer, so
                            // the final result comes one timer delay after the last stable packet
                            // unless an impedance packet ends the cycle first. When _isCall is
                            // already set, delayCall returns without scheduling.
                            this.delayCall();
                            return;
                        }

                        if (_weightData == null) {
                            _weightData = new ICWeightData();
                            _weightData.bfa_type = self.userInfo.bfaType;
                        }
                        // bchanged is always true here because the stable case returned above, so
                        // the first stable packet is posted even if its weight equals the last
                        // unstable one.
                        boolean bchanged = !_bStabilized;
                        _bStabilized = true;
                        if (!(Math.abs(weight_kg - _weightData.weight_kg) > 0.0001f)) {
                            if (bchanged == false)
                                return;
                        }

                        _weightData.kg_scale_division = kg_scale_division;
                        _weightData.lb_scale_division = lb_scale_division;
                        _weightData.electrode = (dianji == 1 ? 8 : 4);
                        _weightData.precision_kg = precision_kg;
                        _weightData.precision_st_lb = precision_lb;
                        _weightData.precision_lb = precision_lb;
                        _weightData.weight_kg = weight_kg;
                        _weightData.weight_g = weight_g;
                        _weightData.weight_lb = weight_lb;
                        _weightData.weight_st = weight_st;
                        _weightData.weight_st_lb = weight_st_lb;
                        // Same object, not a clone: the balance packets read weight_kg and
                        // weight_lb from it after _weightData is cleared.
                        _weightDataCopy = _weightData;
                        // For the weight-scale device type, the cycle ends here. The stable
                        // reading with BMI is the final result, _isCall makes later stable and
                        // impedance packets return, and balance tracking starts with a fresh
                        // center object.
                        if(scanInfo.type == ICConstant.ICDeviceType.ICDeviceTypeWeightScale) {
                            //这里计算一下体重指数
                            _weightData.isStabilized = true;
                            Integer height = self.userInfo.height;
                            // The weight is narrowed to float before the BMI call, as in the other
                            // BMI calls in this worker.
                            _weightData.bmi = ICAlgorithmManager.getBMI(((float) (_weightData.weight_kg)), height, self.userInfo.bfaType.getValue(), self.userInfo.peopleType.ordinal());
                            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                            _weightCenterData = new ICWeightCenterData();
                            _isCall = true;
                            _weightData = null;
                            return;
                        }
                        // Other device types post the reading without setting isStabilized and
                        // start the timer. The stabilized copy is the one delayCall builds, and an
                        // impedance packet can replace it by stopping the timer.
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightDataCopy.clone());
                        this.delayCall();
                    } else {// 未稳定


                        // 之前已经稳定，并且没有调用
                        if (_bStabilized) {
                            // The timer is stopped so this post is the only final one. Unlike the
                            // 0xce path, _weightData is then set to null, so the new cycle below
                            // starts from a fresh object.
                            this.stopDelayCall();
                            if (_isCall == false) {
                                //这里计算一下体重指数
                                Integer height = self.userInfo.height;
                                _weightData.bmi = ICAlgorithmManager.getBMI(((float) (_weightData.weight_kg)), height, self.userInfo.bfaType.getValue(), self.userInfo.peopleType.ordinal());

                                //返回的完整数据中，是否支持心率
                                _weightData.isSupportHR = hr == 1;
                                _weightData.electrode = (dianji == 1 ? 8 : 4);
                                _weightData.isStabilized = true;
                                _weightData.temperature = _temperature;
                                _weightData.time = System.currentTimeMillis() / 1000L;
                                postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                                _weightData = null;
                            }
                        }
                        // Reset for the new cycle, matching the 0xce/0xae path.
                        _isCall = false;
                        _bStabilized = false;
                        _weightCenterData = null;
                        _weightDataCopy = null;

                        if (_weightData == null) {
                            _weightData = new ICWeightData();
                            _weightData.bfa_type = self.userInfo.bfaType;
                        }

                        // In the unstable branch the unit check runs after the flush, so the
                        // flushed result is posted before any unit map.
                        checkWeight(weight_unit);
                        if (_bSupportUnitChange == false) {
                            if (weight_unit != self.userInfo.weightUnit) {
                                self.userInfo.weightUnit = weight_unit;
                                HashMap<String, Object> userMap = new HashMap<>();
                                userMap.put("unit", unit);
                                userMap.put("type", 1);
                                postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, userMap);
                            }
                        }


                        boolean bchanged = false;
                        if (Math.abs(weight_kg - _weightData.weight_kg) > 0.0001f)
                            bchanged = true;
                        //返回的完整数据中，是否支持心率
                        _weightData.isSupportHR = hr == 1;


                        // isSupportHR is already updated at this point, but it is only posted
                        // together with the next changed weight.
                        if (bchanged == false)
                            return;

                        _weightData.lb_scale_division = lb_scale_division;
                        _weightData.kg_scale_division = kg_scale_division;
                        _weightData.electrode = (dianji == 1 ? 8 : 4);
                        _weightData.precision_kg = precision_kg;
                        // The lb precision from the packet also sets the st:lb precision, while
                        // the kg precision is separate.
                        _weightData.precision_st_lb = _weightData.precision_lb = (precision_lb);
                        _weightData.weight_g = weight_g;
                        _weightData.weight_kg = weight_kg;
                        _weightData.weight_lb = weight_lb;
                        _weightData.weight_st = weight_st;
                        _weightData.weight_st_lb = weight_st_lb;
                        _weightData.time = System.currentTimeMillis() / 1000L;
                        _weightData.isStabilized = false;
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());

                    }
                } else if (package_type == 0xca || package_type == 0xaa) {// 协议xca, xaa
                    // 0xca and 0xaa are stable packets, and only 0xca may carry a temperature. The
                    // first stable packet posts the reading and starts the timer; later ones only
                    // restart it.
                    Integer unit = (Integer) m.get("unit");
                    ICConstant.ICWeightUnit unit_value = ICConstant.ICWeightUnit.valueOf(unit);
                    checkWeight(unit_value);
                    if (_bSupportUnitChange == false) {
                        if (unit_value != self.userInfo.weightUnit) {
                            self.userInfo.weightUnit = unit_value;
                            HashMap<String, Object> userMap = new HashMap<>();
                            userMap.put("unit", unit);
                            userMap.put("type", 1);
                            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, userMap);
                        }
                    }

                    {
                        if (_bStabilized) {
                            this.delayCall();
                            return;
                        }
                        if (_weightData == null) {
                            _weightData = new ICWeightData();
                            _weightData.bfa_type = self.userInfo.bfaType;
                        }

                        double weight_kg = (Double) m.get("weight_kg");
                        double weight_lb = (Double) m.get("weight_lb");
                        Integer weight_st = (Integer) m.get("weight_st");
                        double weight_st_lb = (Double) m.get("weight_st_lb");
                        Integer weight_g = (Integer) m.get("weight_g");
                        Integer kg_scale_division = (Integer) m.get("kg_scale_division");
                        Integer lb_scale_division = (Integer) m.get("lb_scale_division");
                        Integer precision = (Integer) m.get("precision");
                        Integer has_temperature = (Integer) m.get("has_temperature");
                        // Always true here since the stable case returned above, so the first
                        // stable packet posts even when its weight and temperature match.
                        boolean bchanged = !_bStabilized;
                        _bStabilized = true;
                        if (package_type == 0xca) {
                            if (Math.abs(weight_kg - _weightData.weight_kg) > 0.0001f)
                                bchanged = true;
                            double temperature = 0;
                            //判断是否有体温数据
                            if (has_temperature == 1) {
                                temperature = (Double) m.get("temperature");
                                if (Math.abs(temperature - _weightData.temperature) > 0.001f) {
                                    _temperature = temperature;
                                    _weightData.temperature = (temperature);
                                    bchanged = true;
                                }
                            }

                        } else {
                            if (Math.abs(weight_kg - _weightData.weight_kg) > 0.0001f)
                                bchanged = true;
                        }

                        if (bchanged == false)
                            return;

                        _weightData.weight_g = weight_g;
                        _weightData.kg_scale_division = kg_scale_division;
                        _weightData.lb_scale_division = lb_scale_division;
                        _weightData.precision_kg = precision;
                        _weightData.precision_st_lb = _weightData.precision_lb = (precision);
                        _weightData.weight_kg = weight_kg;
                        _weightData.weight_lb = weight_lb;
                        _weightData.weight_st = weight_st;
                        _weightData.weight_st_lb = weight_st_lb;
                        // Same reference as _weightData, giving the balance packets their total.
                        _weightDataCopy = _weightData;
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightDataCopy.clone());
                        // delayCall clones _weightData at this moment, so the timer later posts
                        // this snapshot.
                        delayCall();
                    }
                } else if (package_type == 0xcb || package_type == 0xab) {
                    // Impedance packet with its values nested under "data". It is ignored once the
                    // final result is out, and it also returns when there is no reading; it does
                    // not check _bStabilized.
                    if (_isCall) {
                        return;
                    }
                    Map<String, Object> mm = (Map<String, Object>) m.get("data");
                    Integer unit = (Integer) mm.get("unit");
                    ICConstant.ICWeightUnit unit_value = ICConstant.ICWeightUnit.valueOf(unit);
                    checkWeight(unit_value);
                    if (_bSupportUnitChange == false) {
                        if (unit_value != self.userInfo.weightUnit) {
                            self.userInfo.weightUnit = unit_value;
                            HashMap<String, Object> userMap = new HashMap<>();
                            userMap.put("unit", unit);
                            userMap.put("type", 1);
                            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, userMap);
                        }
                    }
                    //阻抗
                    double imp = (Double) mm.get("adc");
                    // A zero, negative or NaN impedance returns and leaves the cycle open, so the
                    // timer can still post the weight-only result.
                    if (!(imp > 0)) {
                        return;
                    }
                    // Values above 1500 are scaled down tenfold; for example, 5200 becomes 520,
                    // while 480 is kept as is.
                    if (imp > 1500) {
                        imp = imp / 10.0;
                    }


                    if (_weightData == null) {
                        return;
                    }

                    // The timer is stopped so this impedance result replaces the pending
                    // weight-only result.
                    this.stopDelayCall();

                    Integer _sex = self.userInfo.sex.ordinal();
                    Integer _height = self.userInfo.height;
                    Integer _age = self.userInfo.age;
                    // The weight is narrowed through float before being passed to every algorithm
                    // call below.
                    double _weight_kg = ((float) (_weightData.weight_kg));
                    _weightData.bmi = ICAlgorithmManager.getBMI(_weight_kg, _height, self.userInfo.bfaType.getValue(), self.userInfo.peopleType.ordinal());
                    _weightData.isStabilized = true;
                    _weightData.temperature = _temperature;
                    _weightData.bfa_type = self.userInfo.bfaType;
                    _weightData.time = System.currentTimeMillis() / 1000L;
                    // _isCall is set before posting, so later packets of this cycle treat it as
                    // finished.
                    _isCall = true;
                    _weightData.imp = (imp);
                    _weightData.bmi = ICAlgorithmManager.getBMI(_weight_kg, _height, self.userInfo.bfaType.getValue(), self.userInfo.peopleType.ordinal());
                    // Each body metric comes from a separate ICAlgorithmManager call, using
                    // impedance, sex ordinal, age, weight, height, the bfa type's value and the
                    // people type's ordinal.
                    _weightData.bodyFatPercent = ICAlgorithmManager.getBodyFatPercent(imp, 0, _sex, _age, _weight_kg, _height, self.userInfo.bfaType.getValue(), self.userInfo.peopleType.ordinal());
                    _weightData.subcutaneousFatPercent = ICAlgorithmManager.getSubcutaneousFatPercent(imp, 0, _sex, _age, _weight_kg, _height, self.userInfo.bfaType.getValue(), self.userInfo.peopleType.ordinal());
                    _weightData.visceralFat = ICAlgorithmManager.getVisceralFat(imp, 0, _sex, _age, _weight_kg, _height, self.userInfo.bfaType.getValue(), self.userInfo.peopleType.ordinal());
                    _weightData.musclePercent = ICAlgorithmManager.getMusclePercent(imp, 0, _sex, _age, _weight_kg, _height, self.userInfo.bfaType.getValue(), self.userInfo.peopleType.ordinal());
                    _weightData.bmr = ICAlgorithmManager.getBMR(imp, 0, _sex, _age, _weight_kg, _height, self.userInfo.bfaType.getValue(), self.userInfo.peopleType.ordinal());
                    _weightData.boneMass = ICAlgorithmManager.getBoneMass(imp, 0, _sex, _age, _weight_kg, _height, self.userInfo.bfaType.getValue(), self.userInfo.peopleType.ordinal());
                    _weightData.moisturePercent = ICAlgorithmManager.getMoisturePercent(imp, 0, _sex, _age, _weight_kg, _height, self.userInfo.bfaType.getValue(), self.userInfo.peopleType.ordinal());
                    _weightData.physicalAge = (ICAlgorithmManager.getPhysicalAge(imp, 0, _sex, _age, _weight_kg, _height, self.userInfo.bfaType.getValue(), self.userInfo.peopleType.ordinal())).intValue();
                    _weightData.proteinPercent = (ICAlgorithmManager.getProtein(imp, 0, _sex, _age, _weight_kg, _height, self.userInfo.bfaType.getValue(), self.userInfo.peopleType.ordinal()));
                    _weightData.smPercent = (ICAlgorithmManager.getSkeletalMuscle(imp, 0, _sex, _age, _weight_kg, _height, self.userInfo.bfaType.getValue(), self.userInfo.peopleType.ordinal()));
                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                    // Clearing the reading makes further impedance packets return. Balance
                    // tracking starts with a fresh center object and uses _weightDataCopy as the
                    // total, but only if a stable 0xca, 0xaa or 0xad packet set it.
                    _weightData = null;
                    _weightCenterData = new ICWeightCenterData();
                } else if (package_type == 0xa0) {
                    // Unstable balance packet. If a stable reading is still waiting on the timer,
                    // it is posted now, which also creates _weightCenterData so the balance data
                    // can follow.
                    if (_weightDataCopy != null && _isCall == false && _bStabilized == true)
                        this.stopDelayAndCall();
                    // There is nothing to split without a balance object and a stable total.
                    if (_weightCenterData == null)
                        return;
                    if (_weightDataCopy == null)
                        return;

                    double weight_kg_l = (Double) m.get("weight_kg_l");

                    int precision = (Integer) m.get("precision");
                    double weightPercentL = (Double) m.get("weight_percent_l");
                    double weightPercentR = (Double) m.get("weight_percent_r");

                    Integer weight_g_l = (Integer) m.get("weight_g_l");
                    Integer weight_g_r = (Integer) m.get("weight_g_r");
                    Integer kg_scale_division = (Integer) m.get("kg_scale_division");
                    Integer lb_scale_division = (Integer) m.get("lb_scale_division");

                    // Posted only when the left weight moved by at least 0.001 kg from the last
                    // balance value.
                    if (Math.abs(weight_kg_l - _weightCenterData.left_weight_kg) < 0.001)
                        return;
                    // The right side is the stable total minus the left; for example, a total of
                    // 70.0 kg and a left of 34.5 kg give 35.5 kg for the right. The packet's own
                    // right-side kg is not read.
                    double weight_kg_r_new = _weightDataCopy.weight_kg - weight_kg_l;
                    _weightCenterData.isStabilized = false;

                    this._weightCenterData.left_weight_g = weight_g_l;
                    this._weightCenterData.right_weight_g = weight_g_r;
                    this._weightCenterData.kg_scale_division = kg_scale_division;
                    this._weightCenterData.lb_scale_division = lb_scale_division;

                    this._weightCenterData.time = System.currentTimeMillis() / 1000L;

                    _weightCenterData.leftPercent = weightPercentL;
                    _weightCenterData.rightPercent = weightPercentR;
                    _weightCenterData.left_weight_kg = (weight_kg_l);
                    _weightCenterData.right_weight_kg = (weight_kg_r_new);
                    // The left lb is converted from kg at the packet's precision, the right lb is
                    // the total lb minus the left, and toStLb splits both into stone and pounds.
                    double weight_lb_l_new = ICCommon.kg2lb(weight_kg_l, precision);
                    double weight_lb_r_new = _weightDataCopy.weight_lb - weight_lb_l_new;
                    List<Object> tmp = toStLb(weight_lb_r_new);
                    // toStLb puts the stone count at index 0 as an Integer and the remaining
                    // pounds at index 1 as a Double.
                    double weight_st_lb_r_new = (double) (tmp.get(1));
                    int weight_st_r_new = (int) (tmp.get(0));
                    tmp = toStLb(weight_lb_l_new);
                    double weight_st_lb_l_new = (double) (tmp.get(1));
                    int weight_st_l_new = (int) (tmp.get(0));
                    this._weightCenterData.left_weight_lb = (weight_lb_l_new);
                    this._weightCenterData.right_weight_lb = (weight_lb_r_new);
                    this._weightCenterData.left_weight_st = (weight_st_l_new);
                    this._weightCenterData.right_weight_st = (weight_st_r_new);
                    this._weightCenterData.left_weight_st_lb = (weight_st_lb_l_new);
                    this._weightCenterData.right_weight_st_lb = (weight_st_lb_r_new);
                    this._weightCenterData.precision_kg = (precision);
                    this._weightCenterData.precision_lb = (precision);
                    this._weightCenterData.precision_st_lb = (precision);

                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightCenterData.clone());
                } else if (package_type == 0xa4) {

                    // Stable balance packet. It repeats the 0xa0 computation without the
                    // left-weight change check, marks the result stabilized and ends balance
                    // tracking for the cycle.
                    if (_weightDataCopy != null && _isCall == false && _bStabilized == true)
                        this.stopDelayAndCall();
                    if (_weightCenterData == null)
                        return;
                    if (_weightDataCopy == null)
                        return;
                    double weight_kg_l = (Double) m.get("weight_kg_l");

                    int precision = (Integer) m.get("precision");
                    double weightPercentL = (Double) m.get("weight_percent_l");
                    double weightPercentR = (Double) m.get("weight_percent_r");

                    Integer weight_g_l = (Integer) m.get("weight_g_l");
                    Integer weight_g_r = (Integer) m.get("weight_g_r");
                    Integer kg_scale_division = (Integer) m.get("kg_scale_division");
                    Integer lb_scale_division = (Integer) m.get("lb_scale_division");

                    double weight_kg_r_new = _weightDataCopy.weight_kg - weight_kg_l;
                    _weightCenterData.isStabilized = true;

                    this._weightCenterData.left_weight_g = weight_g_l;
                    this._weightCenterData.right_weight_g = weight_g_r;
                    this._weightCenterData.kg_scale_division = kg_scale_division;
                    this._weightCenterData.lb_scale_division = lb_scale_division;
                    this._weightCenterData.time = System.currentTimeMillis() / 1000L;

                    _weightCenterData.leftPercent = weightPercentL;
                    _weightCenterData.rightPercent = weightPercentR;
                    _weightCenterData.left_weight_kg = (weight_kg_l);
                    _weightCenterData.right_weight_kg = (weight_kg_r_new);
                    double weight_lb_l_new = ICCommon.kg2lb(weight_kg_l, precision);
                    double weight_lb_r_new = _weightDataCopy.weight_lb - weight_lb_l_new;
                    List<Object> tmp = toStLb(weight_lb_r_new);
                    double weight_st_lb_r_new = (double) (tmp.get(1));
                    int weight_st_r_new = (int) (tmp.get(0));
                    tmp = toStLb(weight_lb_l_new);
                    double weight_st_lb_l_new = (double) (tmp.get(1));
                    int weight_st_l_new = (int) (tmp.get(0));
                    this._weightCenterData.left_weight_lb = (weight_lb_l_new);
                    this._weightCenterData.right_weight_lb = (weight_lb_r_new);
                    this._weightCenterData.left_weight_st = (weight_st_l_new);
                    this._weightCenterData.right_weight_st = (weight_st_r_new);
                    this._weightCenterData.left_weight_st_lb = (weight_st_lb_l_new);
                    this._weightCenterData.right_weight_st_lb = (weight_st_lb_r_new);
                    this._weightCenterData.precision_kg = (precision);
                    this._weightCenterData.precision_lb = (precision);
                    this._weightCenterData.precision_st_lb = (precision);

                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightCenterData.clone());
                    // Cleared so any further balance packets in this cycle return.
                    _weightCenterData = null;
                } else if (package_type == 0xaf) {
                    // Impedance packet with heart rate at the top level. It does not check _isCall
                    // and returns only when _weightData is null; body metrics are computed only
                    // for a positive impedance, so a zero impedance still posts weight, BMI and
                    // heart rate.
                    int unit = (Integer) m.get("unit");
                    double imp = (Double) m.get("adc");
                    int hr = (Integer) m.get("hr");
                    ICConstant.ICWeightUnit unit_value = ICConstant.ICWeightUnit.valueOf(unit);
                    checkWeight(unit_value);
                    if (_bSupportUnitChange == false) {
                        if (unit_value != self.userInfo.weightUnit) {
                            self.userInfo.weightUnit = unit_value;
                            HashMap<String, Object> userMap = new HashMap<>();
                            userMap.put("unit", unit);
                            userMap.put("type", 1);
                            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, userMap);
                        }
                    }

                    if (_weightData == null) {
                        return;
                    }

                    this.stopDelayCall();

                    Integer _sex = self.userInfo.sex.ordinal();
                    Integer _height = self.userInfo.height;
                    Integer _age = self.userInfo.age;
                    double _weight_kg = ((float) (_weightData.weight_kg));
                    _weightData.hr = hr;
                    _weightData.bfa_type = self.userInfo.bfaType;
                    _weightData.bmi = ICAlgorithmManager.getBMI(_weight_kg, _height, _weightData.bfa_type.getValue(), self.userInfo.peopleType.ordinal());
                    _weightData.isStabilized = true;
                    _weightData.temperature = _temperature;
                    _weightData.time = System.currentTimeMillis() / 1000L;
                    _isCall = true;
                    // Same tenfold scaling as 0xcb, but applied before the positive check.
                    if (imp > 1500) {
                        imp = imp / 10.0;
                    }
                    _weightData.imp = imp;
                    // 有阻抗时才计算身体成分
                    if (imp > 0) {
                        _weightData.bodyFatPercent = ICAlgorithmManager.getBodyFatPercent(imp, 0, _sex, _age, _weight_kg, _height, self.userInfo.bfaType.getValue(), self.userInfo.peopleType.ordinal());
                        _weightData.subcutaneousFatPercent = ICAlgorithmManager.getSubcutaneousFatPercent(imp, 0, _sex, _age, _weight_kg, _height, self.userInfo.bfaType.getValue(), self.userInfo.peopleType.ordinal());
                        _weightData.visceralFat = ICAlgorithmManager.getVisceralFat(imp, 0, _sex, _age, _weight_kg, _height, self.userInfo.bfaType.getValue(), self.userInfo.peopleType.ordinal());
                        _weightData.musclePercent = ICAlgorithmManager.getMusclePercent(imp, 0, _sex, _age, _weight_kg, _height, self.userInfo.bfaType.getValue(), self.userInfo.peopleType.ordinal());
                        _weightData.bmr = ICAlgorithmManager.getBMR(imp, 0, _sex, _age, _weight_kg, _height, self.userInfo.bfaType.getValue(), self.userInfo.peopleType.ordinal());
                        _weightData.boneMass = ICAlgorithmManager.getBoneMass(imp, 0, _sex, _age, _weight_kg, _height, self.userInfo.bfaType.getValue(), self.userInfo.peopleType.ordinal());
                        _weightData.moisturePercent = ICAlgorithmManager.getMoisturePercent(imp, 0, _sex, _age, _weight_kg, _height, self.userInfo.bfaType.getValue(), self.userInfo.peopleType.ordinal());
                        _weightData.physicalAge = (ICAlgorithmManager.getPhysicalAge(imp, 0, _sex, _age, _weight_kg, _height, self.userInfo.bfaType.getValue(), self.userInfo.peopleType.ordinal())).intValue();
                        _weightData.proteinPercent = (ICAlgorithmManager.getProtein(imp, 0, _sex, _age, _weight_kg, _height, self.userInfo.bfaType.getValue(), self.userInfo.peopleType.ordinal()));
                        _weightData.smPercent = (ICAlgorithmManager.getSkeletalMuscle(imp, 0, _sex, _age, _weight_kg, _height, self.userInfo.bfaType.getValue(), self.userInfo.peopleType.ordinal()));
                    }
                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                    // Clears the reading and starts balance tracking, as in the 0xcb path.
                    _weightData = null;
                    _weightCenterData = new ICWeightCenterData();
                } else if (package_type == 0xa6) {
                    //人体成分包
                    if (_isCall) {
                        // Like 0xcb, a finished cycle returns before the unit sync.
                        return;
                    }
                    Integer unit = (Integer) m.get("unit");

                    ICConstant.ICWeightUnit unit_value = ICConstant.ICWeightUnit.valueOf(unit);
                    checkWeight(unit_value);
                    if (_bSupportUnitChange == false) {
                        if (unit_value != self.userInfo.weightUnit) {
                            self.userInfo.weightUnit = unit_value;
                            HashMap<String, Object> userMap = new HashMap<>();
                            userMap.put("unit", unit);
                            userMap.put("type", 1);
                            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, userMap);
                        }
                    }

                    double imp = (Double) m.get("adc");
                    Integer bfaType = (Integer) m.get("bfaType");
                    Integer hr = (Integer) m.get("hr");
                    //默认使用设置中的算法
                    ICConstant.ICBFAType type = self.userInfo.bfaType;
                    // A non-zero bfaType from the scale overrides the user's configured algorithm
                    // for this result; 0 keeps the user setting.
                    if (bfaType != 0) {
                        type = ICCommon.getBFAType(bfaType);
                    }

                    if (_weightData == null) {
                        return;
                    }

                    this.stopDelayCall();

                    Integer _sex = self.userInfo.sex.ordinal();
                    Integer _height = self.userInfo.height;
                    Integer _age = self.userInfo.age;
                    double _weight_kg = ((float) (_weightData.weight_kg));
                    _weightData.imp = imp;
                    _weightData.hr = hr;
                    // WLA07算法的阻抗按体重换算
                    if (type == ICConstant.ICBFAType.ICBFATypeWLA07) {
                        // For WLA07, values of 1500 or more are converted using the weight. For
                        // example, 2000 at 60 kg gives (2000 - 1000 - 240) / 0.6 / 10, about
                        // 126.7.
                        if (_weightData.imp >= 1500) {
                            _weightData.imp = (_weightData.imp - 1000.0 + (_weightData.weight_kg * 10.0 * -0.4)) / 0.6 / 10.0;
                        }
                    }
                    // Applied after the WLA07 conversion, so a converted value is divided again
                    // only if it is still above 1500.
                    if (_weightData.imp > 1500) {
                        _weightData.imp = _weightData.imp / 10.0;
                    }
                    // This BMI is overwritten below by the bmi that the algorithm library returns.
                    _weightData.bmi = ICAlgorithmManager.getBMI(_weight_kg, _height, type.getValue(), self.userInfo.peopleType.ordinal());
                    _weightData.isStabilized = true;
                    _weightData.temperature = _temperature;
                    _weightData.time = System.currentTimeMillis() / 1000L;
                    _isCall = true;
                    // The chosen algorithm is stored in the result, and it also selects algType
                    // below.
                    _weightData.bfa_type = type;
                    //新的算法中将人体类型的参数也更新过去
                    ICBodyFatAlgorithmsParams fatAlgorithmsParams = new ICBodyFatAlgorithmsParams();
                    // Only imp1 comes from this packet; imp2 to imp5 are whatever values the
                    // reading already holds.
                    fatAlgorithmsParams.weight = _weight_kg;
                    fatAlgorithmsParams.height = self.userInfo.height;
                    fatAlgorithmsParams.sex = self.userInfo.sex == ICConstant.ICSexType.ICSexTypeMale ? ICBodyFatAlgorithmsSex.Male : ICBodyFatAlgorithmsSex.Female;
                    fatAlgorithmsParams.age = self.userInfo.age;
                    fatAlgorithmsParams.imp1 = _weightData.imp;
                    fatAlgorithmsParams.imp2 = _weightData.imp2;
                    fatAlgorithmsParams.imp3 = _weightData.imp3;
                    fatAlgorithmsParams.imp4 = _weightData.imp4;
                    fatAlgorithmsParams.imp5 = _weightData.imp5;
                    // Both library enums are looked up by number: the bfa type's value and the
                    // people type's ordinal.
                    fatAlgorithmsParams.algType = ICBodyFatAlgorithmsType.valueOf(_weightData.bfa_type.getValue());
                    fatAlgorithmsParams.peopleType = ICBodyFatAlgorithmsPeopleType.valueOf(self.userInfo.peopleType.ordinal());
                    // A single library call yields all metrics, in place of the per-metric
                    // ICAlgorithmManager calls used by 0xcb and 0xaf, and it also supplies
                    // bodyScore.
                    ICBodyFatAlgorithmsResult fatAlgorithmsResult = ICBodyFatAlgorithms.calc(fatAlgorithmsParams);
                    _weightData.bmi = fatAlgorithmsResult.bmi;
                    _weightData.bodyFatPercent = fatAlgorithmsResult.bfr;
                    _weightData.subcutaneousFatPercent = fatAlgorithmsResult.subcutfat;
                    _weightData.visceralFat = fatAlgorithmsResult.vfal;
                    _weightData.musclePercent = fatAlgorithmsResult.muscle;
                    _weightData.bmr = fatAlgorithmsResult.bmr;
                    _weightData.boneMass = fatAlgorithmsResult.bone;
                    _weightData.moisturePercent = fatAlgorithmsResult.water;
                    _weightData.physicalAge = fatAlgorithmsResult.age;
                    _weightData.proteinPercent = fatAlgorithmsResult.protein;
                    _weightData.smPercent = fatAlgorithmsResult.sm;
                    _weightData.bodyScore = fatAlgorithmsResult.bodyScore;

                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                    // Ends the cycle and starts balance tracking, as in the other impedance
                    // packets.
                    _weightData = null;
                    _weightCenterData = new ICWeightCenterData();

                }
            } else {
                // Reached when decoding yields no maps; the raw packet is logged as hex.
                ICLoggerHandler.logWarn(this.device.getMacAddr(), "decode failed:%s", ICCommon.byte2hex(pd.data));
            }
        } else if (pd.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusVerifyError) {
            // 数据校验错误
            ICLoggerHandler.logWarn(this.device.getMacAddr(), "verify data error");
        }
    }


    /**
     * Only the set-scale-unit command is supported, and only for subtype 2 on API 21 or later;
     * every other case replies not-supported. A reply is always posted, and success is returned
     * even when the unit was already set and nothing was advertised.
     */
    @Override
    public void onSettingCmdEvent(Integer msgID, ICSettingPublishEvent.ICSettingPublishCode publishCode, Object data) {
        ICConstant.ICSettingCallBackCode code = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport;
        if (_bSupportUnitChange && publishCode == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetScaleUnit && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // data is cast to ICWeightUnit, so any other type throws a ClassCastException.
            ICConstant.ICWeightUnit unit = (ICConstant.ICWeightUnit) data;
            if (self.userInfo.weightUnit != unit) {
                self.userInfo.weightUnit = unit;
                updateUnit(unit);
            }
            code = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
        }
        this.postFeedBackSettingEvent(msgID, code);
    }

    /**
     * After the base update, a changed weight unit is pushed to the scale; updateUnit does nothing
     * unless _bSupportUnitChange is true.
     */
    @Override
    public void onUpdateUserInfo(ICUserInfo newUserInfo, ICUserInfo pre_userInfo) {
        super.onUpdateUserInfo(newUserInfo, pre_userInfo);
        if (pre_userInfo.weightUnit != newUserInfo.weightUnit) {
            this.updateUnit(newUserInfo.weightUnit);
        }
    }

    /**
     * Sets bStop, stops scanning and ends the worker; the delay timer is not stopped here, dealloc
     * does that.
     */
    @Override
    public void stop() {
        this.bStop = true;
        this.stopScan();
        this.postWorkerOver();
    }

    /**
     * For subtype 2, when a packet reports a unit different from the user's, the user's unit is
     * advertised again. _bStartChange allows one push per window, and the window ends once more
     * than 2 seconds have passed since the last push. For example, after a push at t=100,
     * mismatches at 101 and 102 are ignored, and one at 103 pushes again.
     */
    private void checkWeight(ICConstant.ICWeightUnit unit) {
        if (_bSupportUnitChange) {
            // Epoch seconds truncated to int, matching _nLastChangeUnitTime.
            int now = (int) (System.currentTimeMillis() / 1000);
            if (now - _nLastChangeUnitTime > 2) {
                _bStartChange = false;
            }
            if (self.userInfo.weightUnit != unit) {
                if (_bStartChange == false) {
                    _bStartChange = true;
                    updateUnit(self.userInfo.weightUnit);
                }
            }
        }
    }

    /**
     * Builds a unit-change packet from the MAC with colons removed, type 1 and the unit's value,
     * then broadcasts it through postAdv. It also stamps _nLastChangeUnitTime, which starts
     * checkWeight's 2 second window.
     */
    private void updateUnit(ICConstant.ICWeightUnit unit) {
        if (_bSupportUnitChange) {
            _nLastChangeUnitTime = (int) (System.currentTimeMillis() / 1000);
            ICLoggerHandler.logInfo(this.device.getMacAddr(), "update weight unit:%s", unit);
            HashMap<String, Object> mm = new HashMap<String, Object>();
            mm.put("mac", this.scanInfo.macAddr.replace(":", ""));
            mm.put("type", 1);
            mm.put("unit", unit.getValue());
            // Only the first encoded packet is advertised.
            List ret = _protocolHandlerApp.encodeData(mm, 1);
            ICLoggerHandler.logInfo(this.self.device.macAddr, "update weight unit:" + unit);
            this.postAdv((byte[]) ret.get(0));
        }
    }

    /**
     * Schedules the cycle's final result after the 5 * 1000 delay, or returns false without
     * scheduling once the result is out. Any earlier timer is stopped first, so repeated calls
     * keep only the latest.
     */
    public boolean delayCall() {
        if (_isCall) {
            return false;
        }
        this.stopDelayCall();

        // A clone is taken now and marked stable with temperature, BMI and the current time, so
        // the timer posts this clone instead of reading _weightData when it fires.
        final ICWeightData result = _weightData.clone();
        result.isStabilized = true;
        result.temperature = _temperature;
        Integer height = self.userInfo.height;

        result.bmi = ICAlgorithmManager.getBMI(((float) (_weightData.weight_kg)), height, self.userInfo.bfaType.getValue(), self.userInfo.peopleType.ordinal());
        result.time = System.currentTimeMillis() / 1000L;
        this._delayTimer = ICTimer.create(5 * 1000, new ICTimer.ICTimerCallBack() {
            @Override
            public void onCallBack() {
                // The callback clears its own timer before posting, so a later stopDelayCall finds
                // nothing to stop.
                if (_delayTimer != null) {
                    _delayTimer.stop();
                    _delayTimer = null;
                }
                // Setting _isCall makes later impedance packets that check it return, and the
                // fresh center object lets balance packets run.
                _isCall = true;
                postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, result);
                _weightCenterData = new ICWeightCenterData();
            }
        });
        this._delayTimer.start();
        return true;
    }

    /**
     * Stops a pending final result without posting it, and does nothing when no timer is pending.
     */
    public void stopDelayCall() {
        if (_delayTimer != null) {
            this._delayTimer.stop();
            this._delayTimer = null;
        }
    }

    /**
     * Posts the pending final result at once instead of waiting for the timer, built the same way
     * as in delayCall. It then starts balance tracking and clears _weightData, and it does nothing
     * once _isCall is set.
     */
    public void stopDelayAndCall() {
        if (_isCall) {
            return;
        }

        this.stopDelayCall();
        ICWeightData result = _weightData.clone();

        result.isStabilized = true;
        result.temperature = _temperature;
        Integer height = self.userInfo.height;
        result.bmi = ICAlgorithmManager.getBMI(((float) (_weightData.weight_kg)), height, self.userInfo.bfaType.getValue(), self.userInfo.peopleType.ordinal());

        result.time = System.currentTimeMillis() / 1000L;
        _isCall = true;
        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, result);
        _weightCenterData = new ICWeightCenterData();
        _weightData = null;
    }

    /**
     * Splits pounds into whole stone of 14 lb and the remaining pounds. For example, 30.0 lb gives
     * [2, 2.0] and 154.0 lb gives [11, 0.0]; the int cast truncates toward zero, so -3.0 gives [0,
     * -3.0].
     */
    private List toStLb(double lb) {
        int st = (int) (lb / 14);
        List<Object> array = new ArrayList();
        array.add(st);
        array.add(lb - st * 14);
        return array;
    }
}
