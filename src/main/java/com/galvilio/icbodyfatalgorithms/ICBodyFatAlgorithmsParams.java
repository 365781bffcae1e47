/*
 * Inputs for ICBodyFatAlgorithms.calc: weight in kilograms, height in whole centimetres, age in
 * years and impedance in ohms. calc returns an all-zero result when weight or height is not
 * positive.
 */
package com.galvilio.icbodyfatalgorithms;

public class ICBodyFatAlgorithmsParams {
	public double weight;
	public int height;
	public ICBodyFatAlgorithmsSex sex = ICBodyFatAlgorithmsSex.Unknown;
	public int age;
	public double imp1;
	public double imp2;
	public double imp3;
	public double imp4;
	public double imp5;
	public ICBodyFatAlgorithmsType algType = ICBodyFatAlgorithmsType.ICBodyFatAlgorithmsTypeWLA01;
	public ICBodyFatAlgorithmsPeopleType peopleType = ICBodyFatAlgorithmsPeopleType.ICBodyFatAlgorithmsPeopleTypeNormal;
}
