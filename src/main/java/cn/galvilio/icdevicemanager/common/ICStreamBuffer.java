package cn.galvilio.icdevicemanager.common;

// Reads bytes in order from a byte array.
public class ICStreamBuffer {
	private final byte[] data;
	private int position;

	private ICStreamBuffer(byte[] data) {
		this.data = data;
	}

	public static ICStreamBuffer createWithData(byte[] data) {
		return new ICStreamBuffer(data);
	}

	// The next byte as 0-255.
	public int ReadByte() {
		return data[position++] & 0xFF;
	}

	public void Skip(int count) {
		position += count;
	}
}
