/*
 * Mutable profile whose values workers read as inputs for weighing calculations. A change reaches
 * a worker through onUpdateUserInfo with the new and old instances.
 */
package cn.galvilio.icdevicemanager.model.device;

import cn.galvilio.icdevicemanager.common.ICCommon;
import cn.galvilio.icdevicemanager.model.other.ICConstant;

// The defaults let a weighing compute before the app sets a user.
public class ICUserInfo {
	public int userIndex = 1;
	/**
	 * height and age are boxed Integers and can be null, so any code that unboxes them must check
	 * first.
	 */
	public Integer height = 170;
	public Integer age = 30;
	public ICConstant.ICSexType sex = ICConstant.ICSexType.ICSexTypeMale;
	public ICConstant.ICWeightUnit weightUnit = ICConstant.ICWeightUnit.ICWeightUnitKg;
	/**
	 * The default is ICBFATypeWLA01, whose protocol value is 1.
	 */
	public ICConstant.ICBFAType bfaType = ICCommon.getDefaultBFAType();
	public ICConstant.ICPeopleType peopleType = ICConstant.ICPeopleType.ICPeopleTypeNormal;

	@Override
	public String toString() {
		return "ICUserInfo{height=" + height + ", age=" + age + ", sex=" + sex + ", weightUnit=" + weightUnit
				+ ", bfaType=" + bfaType + ", peopleType=" + peopleType + ", userIndex=" + userIndex + "}";
	}
}
