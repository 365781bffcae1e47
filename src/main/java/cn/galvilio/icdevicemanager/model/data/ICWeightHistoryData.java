/*
 * Plain holder for one stored weighing. It has no clone, and centerData is a reference that stays
 * null until set, so any copy made would share it.
 */
package cn.galvilio.icdevicemanager.model.data;

import cn.galvilio.icdevicemanager.model.other.ICConstant;

// A weighing stored on the scale, with the scale's own time.
public class ICWeightHistoryData {
	public long time;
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
	public int hr;
	public double imp;
	public int electrode;
	public ICConstant.ICBFAType bfa_type;
	public ICWeightCenterData centerData;
}
