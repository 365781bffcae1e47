/*
 * People types for the body-fat algorithms. valueOf maps 1 to Sportman and every other int,
 * including 0 and negatives, to Normal.
 */
package com.galvilio.icbodyfatalgorithms;

public enum ICBodyFatAlgorithmsPeopleType {
	ICBodyFatAlgorithmsPeopleTypeNormal,
	ICBodyFatAlgorithmsPeopleTypeSportman;

	public static ICBodyFatAlgorithmsPeopleType valueOf(int value) {
		return value == 1 ? ICBodyFatAlgorithmsPeopleTypeSportman : ICBodyFatAlgorithmsPeopleTypeNormal;
	}
}
