package com.galvilio.icbodyfatalgorithms;

// The algorithm type by the SDK's body-fat type value.
public enum ICBodyFatAlgorithmsType {
	ICBodyFatAlgorithmsTypeWLA01(1),
	ICBodyFatAlgorithmsTypeWLA07(7);

	private final int value;

	ICBodyFatAlgorithmsType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public static ICBodyFatAlgorithmsType valueOf(int value) {
		return value == 7 ? ICBodyFatAlgorithmsTypeWLA07 : ICBodyFatAlgorithmsTypeWLA01;
	}
}
