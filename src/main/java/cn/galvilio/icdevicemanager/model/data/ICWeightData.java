/*
 * One weight reading: raw grams, per-unit weights with their precisions, five impedance fields and
 * the body-composition results. clone lets a receiver keep a snapshot while the sender goes on
 * reusing its own instance.
 */
package cn.galvilio.icdevicemanager.model.data;

import cn.galvilio.icdevicemanager.model.other.ICConstant;

public class ICWeightData implements Cloneable {
	public boolean isStabilized;
	public boolean isSupportHR;
	public int weight_g;
	public double weight_kg;
	public double weight_lb;
	public int weight_st;
	public double weight_st_lb;
	public int precision_kg;
	public int precision_lb;
	public int precision_st_lb;
	public int kg_scale_division;
	public int lb_scale_division;
	public double temperature;
	public long time;
	public int hr;
	public int electrode;
	public int data_calc_type;
	public ICConstant.ICBFAType bfa_type;
	public double imp;
	public double imp2;
	public double imp3;
	public double imp4;
	public double imp5;
	public double bmi;
	public double bodyFatPercent;
	public double subcutaneousFatPercent;
	public double visceralFat;
	public double musclePercent;
	public int bmr;
	public double boneMass;
	public double moisturePercent;
	public double physicalAge;
	public double proteinPercent;
	public double smPercent;
	public double bodyScore;

	@Override
	public ICWeightData clone() {
		try {
			// super.clone copies every field; bfa_type is an enum constant, so sharing it is
			// harmless.
			return (ICWeightData) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
