/*
 * Static wrappers over the body-fat library. Each getter builds a full parameter object through
 * calc, runs one complete calculation and keeps a single field of the result. A caller that needs
 * several metrics for one weighing therefore runs the calculation once per getter. Every getter
 * has the same argument order, so a caller can pass one argument list to each of them.
 */
package cn.galvilio.icdevicemanager.common;

import com.galvilio.icbodyfatalgorithms.ICBodyFatAlgorithms;
import com.galvilio.icbodyfatalgorithms.ICBodyFatAlgorithmsParams;
import com.galvilio.icbodyfatalgorithms.ICBodyFatAlgorithmsPeopleType;
import com.galvilio.icbodyfatalgorithms.ICBodyFatAlgorithmsResult;
import com.galvilio.icbodyfatalgorithms.ICBodyFatAlgorithmsSex;
import com.galvilio.icbodyfatalgorithms.ICBodyFatAlgorithmsType;

/**
 * Each getter returns its field of ICBodyFatAlgorithms.calc. Sex is the SDK's code (0 unknown,
 * 1 male, 2 female), height in cm, weight in kg, impedance in ohm.
 */
public class ICAlgorithmManager {
	/**
	 * sex, bfaType and peopleType arrive as raw ints and are turned into library enums by the
	 * library's own valueOf. They must therefore be codes the library knows; what it does with any
	 * other value is decided inside the library.
	 */
	private static ICBodyFatAlgorithmsResult calc(double imp, int sex, int age, double weight, int height, int bfaType, int peopleType) {
		ICBodyFatAlgorithmsParams params = new ICBodyFatAlgorithmsParams();
		params.weight = weight;
		params.height = height;
		// The SDK's ICSexType ordinal serves as the code, e.g. ICSexTypeMale has ordinal 1 and
		// becomes male here.
		params.sex = ICBodyFatAlgorithmsSex.valueOf(sex);
		params.age = age;
		params.imp1 = imp;
		// bfaType is the ICBFAType value, not its ordinal: ICBFATypeWLA07 passes 7, while its
		// ordinal is 1.
		params.algType = ICBodyFatAlgorithmsType.valueOf(bfaType);
		params.peopleType = ICBodyFatAlgorithmsPeopleType.valueOf(peopleType);
		return ICBodyFatAlgorithms.calc(params);
	}

	public static double getBMI(double weight, int height, int bfaType, int peopleType) {
		// BMI depends only on weight and height, so impedance, sex and age are passed as 0; sex
		// code 0 means unknown.
		return calc(0, 0, 0, weight, height, bfaType, peopleType).bmi;
	}

	public static double getBodyFatPercent(double imp, double imp2, int sex, int age, double weight, int height, int bfaType, int peopleType) {
		return calc(imp, sex, age, weight, height, bfaType, peopleType).bfr;
	}

	public static double getSubcutaneousFatPercent(double imp, double imp2, int sex, int age, double weight, int height, int bfaType, int peopleType) {
		return calc(imp, sex, age, weight, height, bfaType, peopleType).subcutfat;
	}

	public static double getVisceralFat(double imp, double imp2, int sex, int age, double weight, int height, int bfaType, int peopleType) {
		return calc(imp, sex, age, weight, height, bfaType, peopleType).vfal;
	}

	public static double getMusclePercent(double imp, double imp2, int sex, int age, double weight, int height, int bfaType, int peopleType) {
		return calc(imp, sex, age, weight, height, bfaType, peopleType).muscle;
	}

	/**
	 * Returns int where the neighbouring getters return double, matching the result's bmr field.
	 */
	public static int getBMR(double imp, double imp2, int sex, int age, double weight, int height, int bfaType, int peopleType) {
		return calc(imp, sex, age, weight, height, bfaType, peopleType).bmr;
	}

	public static double getBoneMass(double imp, double imp2, int sex, int age, double weight, int height, int bfaType, int peopleType) {
		return calc(imp, sex, age, weight, height, bfaType, peopleType).bone;
	}

	public static double getMoisturePercent(double imp, double imp2, int sex, int age, double weight, int height, int bfaType, int peopleType) {
		return calc(imp, sex, age, weight, height, bfaType, peopleType).water;
	}

	/**
	 * Returns a boxed Double, unlike the other double getters, so the result's age is autoboxed on
	 * return.
	 */
	public static Double getPhysicalAge(double imp, double imp2, int sex, int age, double weight, int height, int bfaType, int peopleType) {
		return calc(imp, sex, age, weight, height, bfaType, peopleType).age;
	}

	public static double getProtein(double imp, double imp2, int sex, int age, double weight, int height, int bfaType, int peopleType) {
		return calc(imp, sex, age, weight, height, bfaType, peopleType).protein;
	}

	public static double getSkeletalMuscle(double imp, double imp2, int sex, int age, double weight, int height, int bfaType, int peopleType) {
		return calc(imp, sex, age, weight, height, bfaType, peopleType).sm;
	}
}
