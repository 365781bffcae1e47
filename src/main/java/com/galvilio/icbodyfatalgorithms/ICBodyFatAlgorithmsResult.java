/*
 * Body-composition values filled by ICBodyFatAlgorithms.calc. They all stay zero when weight or
 * height is not positive, and bmr is in whole kilocalories.
 */
package com.galvilio.icbodyfatalgorithms;

public class ICBodyFatAlgorithmsResult {
	public double bmi;
	public double bfr;
	public double subcutfat;
	public double vfal;
	public double muscle;
	public int bmr;
	public double bone;
	public double water;
	public double age;
	public double protein;
	public double sm;
	public double bodyScore;
}
