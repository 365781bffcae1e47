package com.galvilio.icbodyfatalgorithms;

// The value is the SDK's sex code: 0 unknown, 1 male, 2 female.
public enum ICBodyFatAlgorithmsSex {
	Unknown,
	Male,
	Female;

	public static ICBodyFatAlgorithmsSex valueOf(int value) {
		return value == 1 ? Male : value == 2 ? Female : Unknown;
	}
}
