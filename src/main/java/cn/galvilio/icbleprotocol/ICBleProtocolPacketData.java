package cn.galvilio.icbleprotocol;

// What addData made of the bytes so far: a whole frame (Perfect, in data) or why not.
public class ICBleProtocolPacketData {
	public enum ICBlePacketStatus {
		ICBlePacketStatusPerfect,
		ICBlePacketStatusImperfect,
		ICBlePacketStatusError,
		ICBlePacketStatusVerifyError
	}

	public ICBlePacketStatus status;
	public byte[] data;

	public ICBleProtocolPacketData(ICBlePacketStatus status, byte[] data) {
		this.status = status;
		this.data = data;
	}
}
