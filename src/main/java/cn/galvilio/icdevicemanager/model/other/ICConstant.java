package cn.galvilio.icdevicemanager.model.other;

/**
 * The SDK's enums. Enums that carry a protocol value have getValue() and valueOf(int).
 */
public class ICConstant {
	public enum ICBleState {
		ICBleStateUnknown,
		ICBleStateUnsupported,
		ICBleStateUnauthorized,
		ICBleStatePoweredOff,
		ICBleStatePoweredOn,
		ICBleStateException
	}

	public enum ICDeviceConnectState {
		ICDeviceConnectStateConnected,
		ICDeviceConnectStateDisconnected
	}

	public enum ICAddDeviceCallBackCode {
		ICAddDeviceCallBackCodeSuccess,
		ICAddDeviceCallBackCodeFailedAndSDKNotInit,
		ICAddDeviceCallBackCodeFailedAndExist,
		ICAddDeviceCallBackCodeFailedAndDeviceParamError
	}

	public enum ICRemoveDeviceCallBackCode {
		ICRemoveDeviceCallBackCodeSuccess,
		ICRemoveDeviceCallBackCodeFailedAndSDKNotInit,
		ICRemoveDeviceCallBackCodeFailedAndNotExist,
		ICRemoveDeviceCallBackCodeFailedAndDeviceParamError
	}

	public enum ICSettingCallBackCode {
		ICSettingCallBackCodeSuccess,
		ICSettingCallBackCodeFailed,
		ICSettingCallBackCodeFunctionIsNotSupport
	}

	public enum ICMeasureStep {
		ICMeasureStepMeasureWeightData,
		ICMeasureStepAdcStart,
		ICMeasureStepAdcResult,
		ICMeasureStepMeasureOver
	}

	// Ordinal 0 is unknown; the ordinal is the sex code sent to the scale and the algorithms.
	public enum ICSexType {
		ICSexTypeUnknown,
		ICSexTypeMale,
		ICSexTypeFemal
	}

	public enum ICPeopleType {
		ICPeopleTypeNormal,
		ICPeopleTypeSportman
	}

	// The device type byte of the advertisement is the ordinal.
	public enum ICDeviceType {
		ICDeviceTypeUnKnown,
		ICDeviceTypeWeightScale,
		ICDeviceTypeFatScale,
		ICDeviceTypeFatScaleWithTemperature,
		ICDeviceTypeBalance
	}

	// The sub type byte of the advertisement is the ordinal.
	public enum ICDeviceSubType {
		ICDeviceSubTypeDefault,
		ICDeviceSubTypeEightElectrode,
		ICDeviceSubTypeUnitCommand
	}

	// The communication type byte of the advertisement is the ordinal.
	public enum ICDeviceCommunicationType {
		ICDeviceCommunicationTypeUnknown,
		ICDeviceCommunicationTypeConnect,
		ICDeviceCommunicationTypeBroadcast
	}

	public enum ICWeightUnit {
		ICWeightUnitKg(0),
		ICWeightUnitLb(1),
		ICWeightUnitSt(2),
		ICWeightUnitJin(3);

		private final int value;

		ICWeightUnit(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		// An unknown value reads as kg.
		public static ICWeightUnit valueOf(int value) {
			for (ICWeightUnit unit : values()) {
				if (unit.value == value) {
					return unit;
				}
			}
			return ICWeightUnitKg;
		}
	}

	// Body-fat algorithm types; the value is the one the scale reports and the algorithms take.
	public enum ICBFAType {
		ICBFATypeWLA01(1),
		ICBFATypeWLA07(7);

		private final int value;

		ICBFAType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	public enum ICKitchenScaleUnit {
		ICKitchenScaleUnitG
	}

	public enum ICRulerUnit {
		ICRulerUnitCM
	}

	public enum ICRulerMeasureMode {
		ICRulerMeasureModeLength
	}

	public enum ICConfigWifiState {
		ICConfigWifiStateSuccess
	}

	public enum ICUpgradeStatus {
		ICUpgradeStatusSuccess
	}
}
