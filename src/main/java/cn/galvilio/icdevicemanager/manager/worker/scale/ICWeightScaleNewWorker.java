/*
 * Drives one BLE body-composition scale, either through a GATT connection on a fixed service or by
 * reading advertisement manufacturer data while scanning, and turns its packets into weight,
 * balance, temperature, impedance and history events. Bytes from either source go through one
 * ICBleProtocol instance and then handlePacketData, which dispatches each decoded map by its
 * package_type. A measurement moves through shared fields: unstable weights update _weightData,
 * and a stable weight arms a delayed report. That report goes out when the timer fires, when a
 * balance packet or an unstable weight arrives first, or when impedance data completes the
 * body-composition values. After the report, _isCall blocks further weight reports, and a fresh
 * _weightCenterData collects left/right balance readings, which are split against the total kept
 * in _weightDataCopy. Unit and time are written to the scale once notifications are on, and unit
 * changes shown by the scale are copied into the user info.
 */
package cn.galvilio.icdevicemanager.manager.worker.scale;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icbleprotocol.ICBleProtocol.ICBleProtocolVer;
import cn.galvilio.icbleprotocol.ICBleProtocolPacketData;
import cn.galvilio.icbleprotocol.ICBleProtocolPacketData.ICBlePacketStatus;
import cn.galvilio.icdevicemanager.common.ICAlgorithmManager;
import cn.galvilio.icdevicemanager.common.ICCommon;
import cn.galvilio.icdevicemanager.common.ICLoggerHandler;
import cn.galvilio.icdevicemanager.common.ICTimer;
import cn.galvilio.icdevicemanager.manager.worker.base.ICBaseWorker;
import cn.galvilio.icdevicemanager.model.data.ICWeightCenterData;
import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.data.ICWeightHistoryData;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICBFAType;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICBleState;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICDeviceCommunicationType;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICDeviceConnectState;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICSettingCallBackCode;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICWeightUnit;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePWriteDataModel.ICBlePWriteDataType;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleCharacteristicModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUScanDeviceModel;
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent.ICSettingPublishCode;
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent.ICWUploadEventType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetScaleUnit;
import static cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected;
import static cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeDisConnected;
import static cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData;

public class ICWeightScaleNewWorker extends ICBaseWorker {
    private final static String SERVICE_UUID = "0000FFB0-0000-1000-8000-00805F9B34FB";
    private final static String CHARACTERISTICS_WRITE_UUID = "0000FFB1-0000-1000-8000-00805F9B34FB";
    private final static String CHARACTERISTICS_NOTIFY_UUID = "0000FFB2-0000-1000-8000-00805F9B34FB";
    /**
     * One decoder for the worker's whole life, created in initWorker with the newer scale protocol
     * version; GATT notifications and scan advertisements both feed it, and each addData result
     * carries a status that decides whether it is decoded.
     */
    private ICBleProtocol _protocolHandler;
    /**
     * Becomes true only after notifications, unit and time are set up on the scale, and setting
     * commands are refused while it is false; the broadcast path never sets it.
     */
    public boolean _isConnected;
    public boolean _bWriteUser;
    /**
     * Reading currently being built; null before the first weight packet of a measurement and
     * after a report releases it.
     */
    public ICWeightData _weightData;
    /**
     * Assigned the same object as _weightData when a stable weight arrives, not a copy, and kept
     * after _weightData is released so balance packets can still read the total kg and lb; an
     * unstable weight packet clears it.
     */
    public ICWeightData _weightDataCopy;
    /**
     * Set by a stable weight packet, cleared by an unstable one or by a disconnect.
     */
    public boolean _bStabilized;
    /**
     * Marks that this measurement's stable result has been posted; it stops delayCall,
     * stopDelayAndCall and temperature packets from acting until an unstable weight packet resets
     * it.
     */
    public boolean _isCall;
    /**
     * Non-null only after a stable weight has been reported; real-time balance packets fill it,
     * and the stable balance packet posts it and clears it.
     */
    public ICWeightCenterData _weightCenterData;
    /**
     * Last value from a temperature packet, copied into reports built afterwards.
     */
    public double _temperature;
    public boolean _isSupportPH;
    /**
     * Pending delayed report of the stable weight; null when nothing is pending.
     */
    private ICTimer _delayTimer;

    /**
     * Resets the per-measurement flags and creates the decoder before any input can arrive.
     * Broadcast mode has no connection, so Connected is posted at once and scanning supplies the
     * data; otherwise a GATT connection is opened, and Connected waits until characteristic setup
     * finishes.
     */
    @Override
    public void initWorker() {
        _isConnected = false;
        _bWriteUser = false;
        _bStabilized =false;
        _isCall = false;
        _temperature = 0;
        _isSupportPH = false;
        _protocolHandler = ICBleProtocol.create(ICBleProtocolVer.ICBleProtocolVerScaleNew);
        if (this.self.scanInfo.communication_type == ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            postWorkerEvent(ICWUploadEventTypeConnected, null);
            startScan();
        }else
        {
            connect();
        }
    }

    /**
     * Cancels a pending delayed report before base cleanup so the report callback is not left
     * scheduled.
     */
    @Override
    public void dealloc() {
        if (_delayTimer != null)
        {
            _delayTimer.stop();
            _delayTimer = null;
        }
        super.dealloc();
    }

    /**
     * Any adapter state change, on or off, ends the worker.
     */
    @Override
    public void onBleStateChange(ICBleState state) {
        postWorkerOver();
    }

    /**
     * A successful connection continues into service discovery. Every other state drops the
     * pending report and the stabilized flag, ends the worker, then posts Disconnected; the error
     * argument is not examined.
     */
    @Override
    public void onConnectState(ICDeviceConnectState connectState, Exception error) {
        if (connectState == ICDeviceConnectState.ICDeviceConnectStateConnected) {
            discoverServices();
        }
        else {
            if (_delayTimer != null)
            {
                _delayTimer.stop();
                _delayTimer = null;
            }
            _bStabilized = false;
           postWorkerOver();
           postWorkerEvent(ICWUploadEventTypeDisConnected, null);
        }
    }


    /**
     * Ignores the discovered list and the error, and always asks for the characteristics of the
     * fixed scale service.
     */
    @Override
    public void onDiscoverServices(List<String> services, Exception error) {
        this.discoverCharacteristics(SERVICE_UUID);
    }

    /**
     * Setup order matters: notifications go on first, a 100 ms pause follows, then the unit and
     * time writes, and only after those is the worker marked connected and Connected posted, so
     * setting requests that arrive earlier are answered Failed. Characteristics of other services
     * are ignored, and an interrupt during the pause is printed while setup carries on.
     */
    @Override
    public void onDiscoverCharacteristics(String service, List<ICBleCharacteristicModel> characteristics, Exception error) {
        if (service.equalsIgnoreCase(SERVICE_UUID))
        {
            this.setNotify(true, SERVICE_UUID, CHARACTERISTICS_NOTIFY_UUID);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            this.updateUnit(this.userInfo.weightUnit);
            this.updateTime();
            this._isConnected = true;
            postWorkerEvent(ICWUploadEventTypeConnected, null);
        }
    }

    /**
     * Only data on the scale service is decoded; what happens next depends on the decoded package
     * types, not on which characteristic delivered the bytes.
     */
    @Override
    public void onUploadData(byte[] data, String service, ICBleCharacteristicModel characteristic, Exception error) {
        if (service.equalsIgnoreCase(SERVICE_UUID) == true) {
            ICBleProtocolPacketData packetData = _protocolHandler.addData(data);
            this.handlePacketData(packetData, characteristic.characteristic);
        }
    }

    /**
     * In broadcast mode each advertisement's manufacturer data goes into the same decoder as
     * notification bytes; advertisements without it are skipped.
     */
    @Override
    public void onScanDevice(ICBleUScanDeviceModel model) {
        if (model.manfactureData != null) {
            ICBleProtocolPacketData packetData = _protocolHandler.addData(model.manfactureData);
            this.handlePacketData(packetData, "A");
        }

    }

    /**
     * Answers every setting request once. Only the scale unit is supported: it updates the user's
     * unit, writes it to the scale and reports success without waiting for the write result. Any
     * other code gets FunctionIsNotSupport, and any request while not connected gets Failed.
     */
    @Override
    public void onSettingCmdEvent(Integer msgId, ICSettingPublishCode code, Object data) {
        if (_isConnected == false) {
            self.postFeedBackSettingEvent(msgId, ICSettingCallBackCode.ICSettingCallBackCodeFailed);
            return;
        }
        if (code == ICSettingPublishCodeSetScaleUnit) {
            ICWeightUnit unit = (ICWeightUnit) data;
            self.userInfo.weightUnit = unit;
            this.updateUnit(unit);
            self.postFeedBackSettingEvent(msgId, ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        }
        else
            self.postFeedBackSettingEvent(msgId, ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
    }

    /**
     * Base handling runs first; the unit is rewritten to the scale only when it actually changed,
     * so other profile edits send nothing.
     */
    @Override
    public void onUpdateUserInfo(ICUserInfo newInfo, ICUserInfo old) {
        super.onUpdateUserInfo(newInfo, old);
        if (old.weightUnit != newInfo.weightUnit) {
            this.updateUnit(newInfo.weightUnit);
        }
    }

    /**
     * Broadcast mode has no connection to close, so stopping means setting bStop, ending the scan
     * and finishing the worker directly; connected mode uses the base stop.
     */
    @Override
    public void stop() {
        if (this.scanInfo.communication_type == ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            this.bStop = true;
            this.stopScan();
            postWorkerOver();
        }
        else
            super.stop();
    }

    /**
     * Only Perfect packets are decoded; Error and VerifyError are logged and any other status is
     * ignored. The return statements inside the loop leave the whole method, so maps decoded after
     * them from the same packet are dropped, while continue moves on to the next map.
     */
    private void handlePacketData(ICBleProtocolPacketData data, String characteristics) {
        if (data.status == ICBlePacketStatus.ICBlePacketStatusError) {
            ICLoggerHandler.logWarn(this.device.getMacAddr(), "packet data error");
        } else if (data.status == ICBlePacketStatus.ICBlePacketStatusPerfect) {
            // One packet may decode into several maps; each is handled in order, and an empty
            // result is logged after the loop.
            List<Map<String, Object>> retArray = _protocolHandler.decodeData(data.data, 0);
            for (Map<String, Object> mapData : retArray) {
                Integer packType = (Integer) mapData.get("package_type");
                ICLoggerHandler.logInfo(this.device.getMacAddr(), "decode data:%s", ICCommon.convertArrayToString(retArray));
                // A non-zero state is handled as a stable weight, zero as a still-changing one.
                if (packType == 0xAD || packType == 0xA5) { //体重数据
                    int state = ((Integer)mapData.get("state")).intValue();
                    int electrode = ((Integer)mapData.get("dianji")).intValue();
                    int supportPh = ((Integer)mapData.get("supportPh")).intValue();
                    int supportHr = ((Integer)mapData.get("supportHr")).intValue();
                    int unit = ((Integer)mapData.get("unit")).intValue();
                    int precisionLb = ((Integer)mapData.get("precision_lb")).intValue();
                    int precisionKg = ((Integer)mapData.get("precision_kg")).intValue();
                    double weightSt_lb = ((Double)mapData.get("weight_st_lb")).doubleValue();
                    int weightSt = ((Integer)mapData.get("weight_st")).intValue();
                    double weightLb = ((Double)mapData.get("weight_lb")).doubleValue();
                    int weightG = ((Integer)mapData.get("weight_g")).intValue();
                    double weightKg = ((Double)mapData.get("weight_kg")).doubleValue();
                    int kgDiv = ((Integer)mapData.get("kg_scale_division")).intValue();
                    int lbDiv = ((Integer)mapData.get("lb_scale_division")).intValue();

                    // Stable weight. A unit change on the scale is copied into the user info first
                    // and announced with a map holding the raw unit value and type 1.
                    if (state != 0) {
                        ICWeightUnit scaleUnit = ICWeightUnit.valueOf(unit);
                        if (scaleUnit != self.userInfo.weightUnit) {
                            self.userInfo.weightUnit = scaleUnit;
                            Map<String, Object> eventData = new HashMap();
                            eventData.put("unit", unit);
                            eventData.put("type", 1);
                            postWorkerEvent(ICWUploadEventTypeUploadData, eventData);
                        }
                        // Repeated stable packets only restart the delayed report from the current
                        // _weightData, so the report goes out a full timer interval after the last
                        // such packet; the return also skips the remaining maps of this packet.
                        if (_bStabilized) {
                            this.delayCall();
                            return;
                        }
                        // First stable packet of a measurement: the reading is filled in,
                        // _weightDataCopy is pointed at it for later balance splitting, a clone is
                        // posted, and the delayed report is armed.
                        if (_weightData == null) {
                            _weightData = new ICWeightData();
                            _weightData.bfa_type = this.userInfo.bfaType;
                        }

                        boolean newData = !_bStabilized;
                        _bStabilized = true;
                        // A change smaller than 0.0001 kg counts as the same weight.
                        if (Math.abs(weightKg - _weightData.weight_kg) > 0.0001f)
                            newData = true;

                        _weightData.isSupportHR = supportHr == 1;
                        _isSupportPH = supportPh == 1;
                        if (newData) {
                            _weightData.kg_scale_division = kgDiv;
                            _weightData.lb_scale_division = lbDiv;
                            // An electrode flag of 1 maps to 8, any other value to 4.
                            _weightData.electrode = electrode == 1 ? 8:4;
                            _weightData.precision_kg = precisionKg;
                            _weightData.precision_st_lb = precisionLb;
                            // The lb precision serves both the st-lb and the lb fields.
                            _weightData.precision_lb = precisionLb;
                            _weightData.weight_g = weightG;
                            _weightData.weight_kg = weightKg;
                            _weightData.weight_lb = weightLb;
                            _weightData.weight_st = weightSt;
                            _weightData.weight_st_lb = weightSt_lb;
                            _weightDataCopy = _weightData;
                            // The posted clone keeps whatever isStabilized the object already had;
                            // only the snapshot built by delayCall is marked stable.
                            this.postWorkerEvent(ICWUploadEventType.ICWUploadEventTypeUploadData,this._weightData.clone());
                            this.delayCall();
                        }
                        continue;
                    }

                    // An unstable weight after a stable one flushes the held reading at once,
                    // marked stable, instead of waiting for the timer, and then releases it.
                    if (_bStabilized) {
                        this.stopDelayCall();
                        if (_weightData != null) {
                            _weightData.isStabilized = true;
                            this.postWorkerEvent(ICWUploadEventType.ICWUploadEventTypeUploadData,this._weightData.clone());
                            _weightData = null;
                        }
                    }
                    // Every unstable packet resets the measurement cycle: the reported flag, the
                    // stable flag, the balance collector and the total used for balance splits, so
                    // the next stable packet starts afresh.
                    _isCall = false;
                    _bStabilized = false;
                    _weightCenterData = null;
                    _weightDataCopy = null;
                    if (_weightData == null) {
                        _weightData = new ICWeightData();
                        _weightData.bfa_type = this.userInfo.bfaType;
                    }
                    ICWeightUnit scaleUnit = ICWeightUnit.valueOf(unit);
                    if (scaleUnit != self.userInfo.weightUnit) {
                        self.userInfo.weightUnit = scaleUnit;
                        Map<String, Object> eventData = new HashMap();
                        eventData.put("unit", unit);
                        eventData.put("type", 1);
                        postWorkerEvent(ICWUploadEventTypeUploadData, eventData);
                    }

                    // Unstable weights are posted only when kg moves by more than 0.0001 from the
                    // stored value: 62.30 followed by 62.30 posts once, and 62.35 posts again. The
                    // heart-rate flag is refreshed either way.
                    boolean newData = Math.abs(weightKg - _weightData.weight_kg) > 0.0001f;
                    _weightData.isSupportHR = supportHr == 1;
                    if (!newData)
                        continue;

                    _weightData.kg_scale_division = kgDiv;
                    _weightData.lb_scale_division = lbDiv;
                    _weightData.electrode = electrode == 1 ? 8:4;
                    _weightData.precision_kg = precisionKg;
                    _weightData.precision_st_lb = precisionLb;
                    _weightData.precision_lb = precisionLb;
                    _weightData.weight_g = weightG;
                    _weightData.weight_kg = weightKg;
                    _weightData.weight_lb = weightLb;
                    _weightData.weight_st = weightSt;
                    _weightData.weight_st_lb = weightSt_lb;
                    // Whole seconds since the epoch.
                    _weightData.time = System.currentTimeMillis()/1000;
                    _weightData.isStabilized = false;
                    this.postWorkerEvent(ICWUploadEventType.ICWUploadEventTypeUploadData,this._weightData.clone());
                }
                else if (packType == 0xA0 || packType == 0xC0) //实时数据
                {
                    // Real-time balance packet. First, a stable weight still waiting on the timer
                    // is reported immediately, which also opens the balance collector.
                    double weightKgL = ((Double) mapData.get("weight_kg_l")).doubleValue();

                    int precision = ((Integer) mapData.get("precision")).intValue();

                    double weight_percent_l = ((Double) mapData.get("weight_percent_l")).doubleValue();
                    double weight_percent_r = ((Double) mapData.get("weight_percent_r")).doubleValue();

                    int weight_g_l = ((Integer) mapData.get("weight_g_l")).intValue();
                    int weight_g_r = ((Integer) mapData.get("weight_g_r")).intValue();

                    int kg_scale_division = ((Integer) mapData.get("kg_scale_division")).intValue();
                    int lb_scale_division = ((Integer) mapData.get("lb_scale_division")).intValue();

                    if (_weightDataCopy != null && _isCall == false && _bStabilized == true) {
                        this.stopDelayAndCall();
                    }

                    // Balance values are tracked only while a stable total exists and a collector
                    // is open; before the first stable weight, or after the stable balance packet
                    // closed the collector, these packets are dropped.
                    if (_weightCenterData == null || _weightDataCopy == null)
                        continue;

                    // Left readings within 0.001 kg of the last stored one are skipped, so repeats
                    // produce no events.
                    if (Math.abs (weightKgL - _weightCenterData.left_weight_kg) < 0.001)
                        continue;

                    // The right side is derived, not read: stable total kg minus left kg, so 70.0
                    // total and 33.5 left gives 36.5. The packet's gram and percent values are
                    // stored as sent.
                    double rightWeight = _weightDataCopy.weight_kg - weightKgL;
                    _weightCenterData.left_weight_g = weight_g_l;
                    _weightCenterData.right_weight_g = weight_g_r;
                    _weightCenterData.kg_scale_division =kg_scale_division;
                    _weightCenterData.lb_scale_division = lb_scale_division;
                    _weightCenterData.isStabilized = false;
                    _weightCenterData.time = System.currentTimeMillis()/1000;
                    _weightCenterData.leftPercent = weight_percent_l;
                    _weightCenterData.rightPercent = weight_percent_r;
                    _weightCenterData.left_weight_kg = weightKgL;
                    _weightCenterData.right_weight_kg = rightWeight;
                    // Left lb is converted from kg at the packet's precision, and right lb again
                    // comes from subtracting it from the stable total lb, so the two sides sum to
                    // the total in both units.
                    double leftLbWeight = ICCommon.kg2lb(weightKgL, precision);
                    double rightWeightLb = _weightDataCopy.weight_lb - leftLbWeight;
                    // Each side is split into whole stone and remaining lb.
                    List ret = toStLb(rightWeightLb);
                    int rightSt = (Integer) ret.get(0);
                    double rightStLb = (double) ret.get(1);

                    ret = toStLb(leftLbWeight);
                    int leftSt = (Integer) ret.get(0);
                    double leftStLb = (double) ret.get(1);

                    _weightCenterData.left_weight_lb = leftLbWeight;
                    _weightCenterData.right_weight_lb = rightWeightLb;
                    _weightCenterData.left_weight_st = leftSt;
                    _weightCenterData.right_weight_st = rightSt;
                    _weightCenterData.left_weight_st_lb = leftStLb;
                    _weightCenterData.right_weight_st_lb = rightStLb;
                    // The packet's single precision is used for all three units.
                    _weightCenterData.precision_kg = precision;
                    _weightCenterData.precision_st_lb = precision;
                    _weightCenterData.precision_lb = precision;

                    // A clone is posted because the collector keeps being updated by later
                    // packets.
                    this.postWorkerEvent(ICWUploadEventType.ICWUploadEventTypeUploadData,this._weightCenterData.clone());
                }
                else if (packType == 0xA4 || packType == 0xC4) //实时稳定数据
                {
                    // Stable balance packet: the same derivation as the real-time one, but with no
                    // repeat check and marked stable. The collector is cleared afterwards, so
                    // further balance packets are ignored until a new report opens one.
                    double weightKgL = ((Double) mapData.get("weight_kg_l")).doubleValue();

                    int precision = ((Integer) mapData.get("precision")).intValue();

                    double weightPercentL = ((Double) mapData.get("weight_percent_l")).doubleValue();
                    double weightPercentR = ((Double) mapData.get("weight_percent_r")).doubleValue();

                    int weight_g_l = ((Integer) mapData.get("weight_g_l")).intValue();
                    int weight_g_r = ((Integer) mapData.get("weight_g_r")).intValue();

                    int kg_scale_division = ((Integer) mapData.get("kg_scale_division")).intValue();
                    int lb_scale_division = ((Integer) mapData.get("lb_scale_division")).intValue();

                    if (_weightDataCopy != null && _isCall == false && _bStabilized == true) {
                        this.stopDelayAndCall();
                    }

                    if (_weightCenterData == null || _weightDataCopy == null)
                        continue;

                    double rightWeight = _weightDataCopy.weight_kg - weightKgL;
                    _weightCenterData.left_weight_g = weight_g_l;
                    _weightCenterData.right_weight_g = weight_g_r;
                    _weightCenterData.kg_scale_division =kg_scale_division;
                    _weightCenterData.lb_scale_division = lb_scale_division;
                    _weightCenterData.isStabilized = true;
                    _weightCenterData.time = System.currentTimeMillis()/1000;
                    _weightCenterData.leftPercent = weightPercentL;
                    _weightCenterData.rightPercent = weightPercentR;
                    _weightCenterData.left_weight_kg = weightKgL;
                    _weightCenterData.right_weight_kg = rightWeight;
                    double leftLbWeight = ICCommon.kg2lb(weightKgL, precision);
                    double rightWeightLb = _weightDataCopy.weight_lb - leftLbWeight;
                    List ret = toStLb(rightWeightLb);
                    int rightSt = (Integer) ret.get(0);
                    double rightStLb = (double) ret.get(1);
                    ret = toStLb(leftLbWeight);
                    int leftSt = (Integer) ret.get(0);
                    double leftStLb = (double) ret.get(1);

                    _weightCenterData.left_weight_lb = leftLbWeight;
                    _weightCenterData.right_weight_lb = rightWeightLb;
                    _weightCenterData.left_weight_st = leftSt;
                    _weightCenterData.right_weight_st = rightSt;
                    _weightCenterData.left_weight_st_lb = leftStLb;
                    _weightCenterData.right_weight_st_lb = rightStLb;
                    _weightCenterData.precision_kg = precision;
                    _weightCenterData.precision_st_lb = precision;
                    _weightCenterData.precision_lb = precision;
                    this.postWorkerEvent(ICWUploadEventType.ICWUploadEventTypeUploadData,this._weightCenterData.clone());
                    _weightCenterData = null;
                }
                else if (packType == 0xA9) //单温度
                {
                    if (this._isCall) //已上报则忽略
                        return;
                    // The temperature is kept for later reports; it reaches the delayed report
                    // only if it arrives before the last delayCall, because that call snapshots
                    // _temperature when it runs.
                    double temperature = ((Double)mapData.get("temperature")).doubleValue();
                    int unit = ((Integer)mapData.get("unit")).intValue();
                    ICWeightUnit scaleUnit = ICWeightUnit.valueOf(unit);
                    if (scaleUnit != self.userInfo.weightUnit) {
                        self.userInfo.weightUnit = scaleUnit;
                        Map<String, Object> eventData = new HashMap();
                        eventData.put("unit", unit);
                        eventData.put("type", 1);
                        postWorkerEvent(ICWUploadEventTypeUploadData, eventData);
                    }

                    this._temperature = temperature;
                    if (this._weightData != null)
                        this._weightData.temperature = this._temperature;
                }
                else if (packType == 0xA6) //阻抗数据
                {
                    // Impedance packet, which completes the measurement. A non-zero bfaType from
                    // the scale overrides the user's setting through ICCommon.getBFAType; zero
                    // keeps the user's.
                    double impedance = ((Double) mapData.get("adc1")).doubleValue();
                    int unit = ((Integer) mapData.get("unit")).intValue();
                    int bfaType = ((Integer) mapData.get("bfaType")).intValue();
                    ICBFAType bfa_type = self.userInfo.bfaType;
                    if (bfaType != 0)
                        bfa_type = ICCommon.getBFAType(bfaType);
                    ICWeightUnit scaleUnit = ICWeightUnit.valueOf(unit);
                    if (scaleUnit != userInfo.weightUnit) {
                        userInfo.weightUnit = scaleUnit;
                        Map<String, Object> eventData = new HashMap<>();
                        eventData.put("unit", unit);
                        eventData.put("type", 1);
                        this.postWorkerEvent(ICWUploadEventType.ICWUploadEventTypeUploadData,eventData);
                    }
                    // A reading must be in progress; once a report has released _weightData,
                    // impedance packets are ignored.
                    if (this._weightData == null)
                        continue;
                    this._weightData.imp = impedance;
                    // Values of 1500 and above are rescaled using the current weight: 2000 at 60
                    // kg gives (2000 − 1000 − 240) / 0.6 / 10 ≈ 126.7. At 1500 and 200 kg the
                    // result is −50, which sends the packet to the weight-only branch below.
                    if (impedance >= 1500)
                        this._weightData.imp = impedance = (impedance - 1000 + this._weightData.weight_kg*10 * -0.4) / 0.6 / 10;

                    // Sex and people type reach the algorithms as enum ordinals, and the weight
                    // passes through float before use.
                    Integer sex = this.userInfo.sex.ordinal();
                    Integer height = this.userInfo.height;
                    Integer age = this.userInfo.age;
                    double weight = (float) this._weightData.weight_kg;
                    this._weightData.bmi = ICAlgorithmManager.getBMI(weight,height, bfa_type.getValue(), this.userInfo.peopleType.ordinal());

                    this._weightData.isStabilized = true;
                    this._weightData.temperature = this._temperature;
                    this._weightData.time = System.currentTimeMillis()/1000;

                    // Positive impedance: the pending timer is cancelled, and every
                    // body-composition value is computed from impedance, profile, weight and the
                    // effective bfa type, with 0.0 as the second argument each time. The result is
                    // posted once, _isCall is set, _weightData is released and a new balance
                    // collector is opened.
                    if (impedance > 0.0) {
                        this.stopDelayCall();
                        this._weightData.imp = impedance;
                        this._weightData.bfa_type = bfa_type;
                        this._weightData.bmi = ICAlgorithmManager.getBMI(weight,height, bfa_type.getValue(), this.userInfo.peopleType.ordinal());
                        this._weightData.bodyFatPercent = ICAlgorithmManager.getBodyFatPercent(impedance,0.0,sex,age, weight,height, bfa_type.getValue(), this.userInfo.peopleType.ordinal());
                        this._weightData.subcutaneousFatPercent = ICAlgorithmManager.getSubcutaneousFatPercent(impedance,0.0,sex,age, weight,height, bfa_type.getValue(), this.userInfo.peopleType.ordinal());
                        this._weightData.visceralFat = ICAlgorithmManager.getVisceralFat(impedance,0.0,sex,age, weight,height, bfa_type.getValue(), this.userInfo.peopleType.ordinal());
                        this._weightData.musclePercent = ICAlgorithmManager.getMusclePercent(impedance,0.0,sex,age, weight,height, bfa_type.getValue(), this.userInfo.peopleType.ordinal());
                        this._weightData.bmr = ICAlgorithmManager.getBMR(impedance,0.0,sex,age, weight,height, bfa_type.getValue(), this.userInfo.peopleType.ordinal());
                        this._weightData.boneMass = ICAlgorithmManager.getBoneMass(impedance,0.0,sex,age, weight,height, bfa_type.getValue(), this.userInfo.peopleType.ordinal());
                        this._weightData.moisturePercent = ICAlgorithmManager.getMoisturePercent(impedance,0.0,sex,age, weight,height, bfa_type.getValue(), this.userInfo.peopleType.ordinal());
                        this._weightData.physicalAge = ICAlgorithmManager.getPhysicalAge(impedance,0.0,sex,age, weight,height, bfa_type.getValue(), this.userInfo.peopleType.ordinal()).intValue();
                        this._weightData.proteinPercent = ICAlgorithmManager.getProtein(impedance,0.0,sex,age, weight,height, bfa_type.getValue(), this.userInfo.peopleType.ordinal());
                        this._weightData.smPercent = ICAlgorithmManager.getSkeletalMuscle(impedance,0.0,sex,age, weight,height, bfa_type.getValue(), this.userInfo.peopleType.ordinal());

                        this._isCall = true;
                        postWorkerEvent(ICWUploadEventType.ICWUploadEventTypeUploadData,this._weightData.clone());
                        this._weightData = null;
                        _weightCenterData = new ICWeightCenterData();
                    }
                    else {
                        // Zero or negative impedance still finishes the measurement, posting
                        // weight, BMI, temperature and time without computing the body-composition
                        // values.
                        this.stopDelayCall();
                        this._isCall = true;
                        postWorkerEvent(ICWUploadEventType.ICWUploadEventTypeUploadData, this._weightData.clone());
                        this._weightData = null;
                        _weightCenterData = new ICWeightCenterData();
                    }

                }
                else if (packType == 0xA8) //历史数据
                {
                    // History record: built only from packet values, including its own time, and
                    // posted directly; apart from the unit sync it leaves the live measurement
                    // fields untouched.
                    int weightLbPrecision = ((Integer) mapData.get("precision_lb")).intValue();
                    int weightKgPrecision = ((Integer) mapData.get("precision_kg")).intValue();
                    double weightStLb = ((Double) mapData.get("weight_st_lb")).doubleValue();
                    int weightSt = ((Integer) mapData.get("weight_st")).intValue();
                    double weightLb = ((Double) mapData.get("weight_lb")).doubleValue();
                    int weightG = ((Integer) mapData.get("weight_g")).intValue();
                    double weightKg = ((Double) mapData.get("weight_kg")).doubleValue();
                    int kgSdegree = ((Integer) mapData.get("kg_scale_division")).intValue();
                    int lbSdegree = ((Integer) mapData.get("lb_scale_division")).intValue();
                    int time = ((Integer) mapData.get("time")).intValue();
                    int hr = ((Integer) mapData.get("hr")).intValue();
                    double imp = ((Double) mapData.get("adc")).doubleValue();
                    int electrode =  ((Integer) mapData.get("dianji")).intValue();
                    int unit = ((Integer)mapData.get("unit")).intValue();
                    int bfaType = ((Integer)mapData.get("bfaType")).intValue();
                    ICWeightUnit scaleUnit = ICWeightUnit.valueOf(unit);
                    if (scaleUnit != self.userInfo.weightUnit) {
                        self.userInfo.weightUnit = scaleUnit;
                        Map<String, Object> eventData = new HashMap();
                        eventData.put("unit", unit);
                        eventData.put("type", 1);
                        this.postWorkerEvent(ICWUploadEventType.ICWUploadEventTypeUploadData, eventData);
                    }
                    ICWeightHistoryData historyData = new ICWeightHistoryData();
                    historyData.weight_g = weightG;
                    historyData.weight_kg= weightKg;
                    historyData.weight_lb = weightLb;
                    historyData.weight_st = weightSt;
                    historyData.weight_st_lb = weightStLb;
                    historyData.hr = hr;
                    historyData.time = time;
                    historyData.imp = imp;
                    // The same rescaling as for live impedance, using the record's own weight.
                    if (imp >= 1500)
                        historyData.imp = (imp - 1000 + weightKg*10 * -0.4) / 0.6 / 10;

                    historyData.precision_kg = weightKgPrecision;
                    historyData.precision_lb = historyData.precision_st_lb = weightLbPrecision;
                    historyData.kg_scale_division = kgSdegree;
                    historyData.lb_scale_division = lbSdegree;
                    historyData.electrode = electrode == 1 ? 8:4;
                    ICBFAType bfa_type = self.userInfo.bfaType;
                    if (bfaType != 0)
                        bfa_type = ICCommon.getBFAType(bfaType);
                    historyData.bfa_type = bfa_type;
                    // When present, the center sub-map supplies both sides ready-made, unlike live
                    // balance packets where the right side is derived; the record's balance is
                    // always marked stable.
                    if (mapData.containsKey("center"))
                    {
                        Map<String, Object>centerData = (HashMap<String, Object>) mapData.get("center");
                        double weightKgL = ((Double)centerData.get("weight_kg_l")).doubleValue();
                        double weightLbL = ((Double)centerData.get("weight_lb_l")).doubleValue();
                        int weightStL =  ((Integer)centerData.get("weight_st_l")).intValue();
                        double weightStLbL =( (Double)centerData.get("weight_st_lb_l")).doubleValue();

                        double weightKgR = ((Double)centerData.get("weight_kg_r")).doubleValue();
                        double weightLbR = ((Double)centerData.get("weight_lb_r")).doubleValue();
                        int  weightStR = ((Integer)centerData.get("weight_st_r")).intValue();
                        double weightStLbR = ((Double)centerData.get("weight_st_lb_r")).doubleValue();

                        int centerPrecision = ((Integer)centerData.get("precision")).intValue();
                        double weight_percent_l = ((Double)centerData.get("weight_percent_l")).doubleValue();
                        double weight_percent_r = ((Double)centerData.get("weight_percent_r")).doubleValue();
                        int weight_g_l = ((Integer)centerData.get("weight_g_l")).intValue();
                        int weight_g_r = ((Integer)centerData.get("weight_g_r")).intValue();
                        int kgSdegree1 = ((Integer)centerData.get("kg_scale_division")).intValue();
                        int lbSdegree1 = ((Integer)centerData.get("lb_scale_division")).intValue();
                        ICWeightCenterData centerDataModel = new ICWeightCenterData();
                        centerDataModel.precision_lb = centerPrecision;
                        centerDataModel.precision_kg = centerPrecision;
                        centerDataModel.kg_scale_division = kgSdegree1;
                        centerDataModel.lb_scale_division = lbSdegree1;
                        centerDataModel.left_weight_g = weight_g_l;
                        centerDataModel.right_weight_g = weight_g_r;
                        centerDataModel.leftPercent = weight_percent_l;
                        centerDataModel.rightPercent = weight_percent_r;
                        centerDataModel.left_weight_lb = weightLbL;
                        centerDataModel.left_weight_kg = weightKgL;
                        centerDataModel.left_weight_st = weightStL;
                        centerDataModel.left_weight_st_lb = weightStLbL;
                        centerDataModel.right_weight_lb = weightLbR;
                        centerDataModel.right_weight_kg = weightKgR;
                        centerDataModel.right_weight_st = weightStR;
                        centerDataModel.right_weight_st_lb = weightStLbR;
                        centerDataModel.isStabilized = true;
                        historyData.centerData = centerDataModel;
                    }
                    this.postWorkerEvent(ICWUploadEventType.ICWUploadEventTypeUploadData,historyData);
                }
            }
            // An empty decode result is logged together with the raw packet as hex.
            if (retArray.size() == 0) {
                ICLoggerHandler.logWarn(this.device.getMacAddr(), "decode failed:%s", ICCommon.byte2hex(data.data));
            }
        }
        else if (data.status == ICBlePacketStatus.ICBlePacketStatusVerifyError){
            ICLoggerHandler.logWarn(this.device.getMacAddr(), "verify data error");
        }
    }

    /**
     * Encodes the unit's getValue() with device_type 0x20 under command 0x04. The encoder may
     * return several packets, and each is written with response in list order.
     */
    private void updateUnit(ICWeightUnit unit) {
        ICLoggerHandler.logInfo(this.device.getMacAddr(), "update weight unit:%s", unit);
        HashMap<String, Object> info = new HashMap<>();
        info.put("device_type", 0x20);
        info.put("unit", unit.getValue());
        List<byte[]> cmdArray = _protocolHandler.encodeData(info,0x04);
        for (byte[] data: cmdArray) {
            this.writeData(data, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
        }
    }

    /**
     * Sends the current time as whole seconds since the epoch, cast to int, under command 0x06;
     * only the first encoded packet is written.
     */
    public void updateTime() {
        ICLoggerHandler.logInfo(this.device.getMacAddr(), "update time");
        HashMap<String, Object> info = new HashMap<>();
        info.put("device_type", 0x20);
        info.put("time", (int)(System.currentTimeMillis()/1000));
        List<byte[]> cmdArray = _protocolHandler.encodeData(info, 0x06);
        this.writeData(cmdArray.get(0), SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
    }

    // 将磅数拆分为 st 和剩余的 lb
    private List toStLb(double wl)
    {
        // Uses 14 lb per stone, with the stone count truncated toward zero: 150.5 lb gives 10 st
        // and 10.5 lb, and −3 lb gives 0 st and −3 lb. The list holds an Integer then a Double,
        // which callers cast in that order.
        int st = (int)(wl / 14.0);
        double lb = wl - st * 14;
        List ret = new ArrayList();
        ret.add(st);
        ret.add(lb);

        return ret;
    }

    /**
     * Arms the delayed report of the stable weight, returning false and doing nothing once the
     * weight has already been reported. The report is a clone marked stable, with temperature, BMI
     * and time taken now, so later edits to _weightData do not reach it; _weightData must be
     * non-null here. Any earlier timer is cancelled first, so only the newest snapshot can be
     * posted.
     */
    public boolean delayCall() {
        if (_isCall)
            return false;
        stopDelayCall();

        final ICWeightData tempData = _weightData.clone();
        tempData.isStabilized = true;
        tempData.temperature = _temperature;
        tempData.bmi = ICAlgorithmManager.getBMI((float) _weightData.weight_kg, userInfo.height, userInfo.bfaType.getValue(), userInfo.peopleType.ordinal());

        tempData.time = System.currentTimeMillis()/1000;
        // When the 5000 timer fires, the callback clears the timer, marks the weight reported,
        // posts the snapshot and opens a balance collector. Unlike stopDelayAndCall it leaves
        // _weightData set, so a later impedance packet can still complete that reading.
        _delayTimer = ICTimer.create(5000, new ICTimer.ICTimerCallBack() {
            @Override
            public void onCallBack() {
                if (_delayTimer != null) {
                    _delayTimer.stop();
                    _delayTimer = null;
                }
                _isCall = true;
                postWorkerEvent(ICWUploadEventType.ICWUploadEventTypeUploadData,tempData);
                _weightCenterData = new ICWeightCenterData();
            }
        });
        _delayTimer.start();
        return true;
    }

    /**
     * Does nothing when no timer is pending, so callers invoke it unconditionally.
     */
    public void stopDelayCall()
    {
        if (_delayTimer != null) {
            _delayTimer.stop();
            _delayTimer = null;
        }
    }

    /**
     * Immediate form of the delayed report, used when balance data arrives while a stable weight
     * is still waiting. It returns early once the weight has been reported; otherwise it builds
     * the same stable snapshot, posts it at once, opens the balance collector and releases
     * _weightData.
     */
    public void stopDelayAndCall() {
        if (_isCall == true)
            return;
        stopDelayCall();
        ICWeightData tempData = _weightData.clone();
        tempData.isStabilized = true;
        tempData.temperature = _temperature;
        tempData.bmi = ICAlgorithmManager.getBMI((float) _weightData.weight_kg, userInfo.height, userInfo.bfaType.getValue(), userInfo.peopleType.ordinal());

        tempData.time = System.currentTimeMillis()/1000;
        _isCall = true;
        postWorkerEvent(ICWUploadEventType.ICWUploadEventTypeUploadData,tempData);
        _weightCenterData = new ICWeightCenterData();
        _weightData = null;
    }
}
