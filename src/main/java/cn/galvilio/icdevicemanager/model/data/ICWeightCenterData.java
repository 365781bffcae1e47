/*
 * Holds one balance reading: raw grams per side, the same weights derived in kg, lb and st/lb,
 * both sides' percentages, and the precision and division settings. clone gives an independent
 * copy that a listener can keep.
 */
package cn.galvilio.icdevicemanager.model.data;

// Left/right balance of a weighing.
public class ICWeightCenterData implements Cloneable {
	public boolean isStabilized;
	public long time;
	public int precision_kg;
	public int precision_lb;
	public int precision_st_lb;
	public int kg_scale_division;
	public int lb_scale_division;
	public int left_weight_g;
	public int right_weight_g;
	public double leftPercent;
	public double rightPercent;
	public double left_weight_kg;
	public double right_weight_kg;
	public double left_weight_lb;
	public double right_weight_lb;
	public int left_weight_st;
	public int right_weight_st;
	public double left_weight_st_lb;
	public double right_weight_st_lb;

	@Override
	public ICWeightCenterData clone() {
		try {
			// Every field is primitive, so super.clone's field copy shares nothing with the
			// original. The catch cannot run because the class implements Cloneable.
			return (ICWeightCenterData) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
