package com.galvilio.icbodyfatalgorithms;

/**
 * Body composition from weight (kg), height (cm), sex, age and whole-body impedance (ohm, imp1).
 * Sex enters the equations as 1 for male, 0 for female and 0.5 when unknown.
 *
 * - BMI: weight / height(m)^2.
 * - Fat-free mass (FFM) with impedance: Sun et al. 2003 (NHANES III, Am J Clin Nutr 77:331),
 *   men -10.68 + 0.65 H^2/R + 0.26 W + 0.02 R, women -9.53 + 0.69 H^2/R + 0.17 W + 0.02 R.
 *   Without impedance, body fat from BMI: Deurenberg et al. 1991 (Br J Nutr 65:105),
 *   1.2 BMI + 0.23 age - 10.8 sex - 5.4.
 * - Water, protein and mineral (bone) as the reference fractions of FFM, 73.8 %, 19.4 % and
 *   6.8 % (Brozek et al. 1963, Ann N Y Acad Sci 110:113); muscle is FFM less mineral.
 * - Skeletal muscle: Janssen et al. 2000 (J Appl Physiol 89:465),
 *   0.401 H^2/R + 3.825 sex - 0.071 age + 5.102 kg.
 * - BMR: Katch-McArdle, 370 + 21.6 FFM kcal.
 * - Physical age: the age at which Mifflin-St Jeor 1990 (Am J Clin Nutr 51:241),
 *   10 W + 6.25 H - 5 age + 166 sex - 161, gives that BMR.
 * - Visceral fat level, subcutaneous fat and the body score are this SDK's own indices, not
 *   published equations: the level counts 2 % steps of body fat above the essential fat (3 % for
 *   men, 12 % for women), at least 1; subcutaneous fat is the body fat less that visceral share;
 *   the score starts at 100 and loses 2 points per BMI unit away from 22 and 1 point per body-fat
 *   point away from 15 % (men) or 25 % (women).
 */
public class ICBodyFatAlgorithms {
	public static ICBodyFatAlgorithmsResult calc(ICBodyFatAlgorithmsParams params) {
		double sex = params.sex == ICBodyFatAlgorithmsSex.Male ? 1 : params.sex == ICBodyFatAlgorithmsSex.Female ? 0 : 0.5;
		double weight = params.weight;
		double heightM = params.height / 100.0;
		double r = params.imp1;
		ICBodyFatAlgorithmsResult result = new ICBodyFatAlgorithmsResult();
		if (weight <= 0 || params.height <= 0) {
			return result;
		}
		result.bmi = round(weight / (heightM * heightM), 1);

		double bfr;
		double ffm;
		double h2r = r > 0 ? params.height * params.height / r : 0;
		if (r > 0) {
			double male = -10.68 + 0.65 * h2r + 0.26 * weight + 0.02 * r;
			double female = -9.53 + 0.69 * h2r + 0.17 * weight + 0.02 * r;
			ffm = clamp(sex * male + (1 - sex) * female, weight * 0.4, weight * 0.97);
			bfr = (weight - ffm) / weight * 100;
		} else {
			bfr = clamp(1.2 * result.bmi + 0.23 * params.age - 10.8 * sex - 5.4, 3, 60);
			ffm = weight * (1 - bfr / 100);
		}
		result.bfr = round(bfr, 1);
		result.water = round(0.738 * ffm / weight * 100, 1);
		result.protein = round(0.194 * ffm / weight * 100, 1);
		result.bone = round(0.068 * ffm, 1);
		result.muscle = round((ffm - 0.068 * ffm) / weight * 100, 1);
		double sm = r > 0 ? 0.401 * h2r + 3.825 * sex - 0.071 * params.age + 5.102 : 0.45 * ffm;
		result.sm = round(clamp(sm, 0, ffm) / weight * 100, 1);
		result.bmr = (int) Math.round(370 + 21.6 * ffm);

		double bmrAtAge = 10 * weight + 6.25 * params.height + 166 * sex - 161;
		result.age = Math.round(clamp((bmrAtAge - result.bmr) / 5, 18, 80));

		double essential = 12 - 9 * sex;
		result.vfal = Math.max(1, Math.round((bfr - essential) / 2));
		result.subcutfat = round(Math.max(0, bfr - result.vfal), 1);
		double score = 100 - 2 * Math.abs(result.bmi - 22) - Math.abs(bfr - (25 - 10 * sex));
		result.bodyScore = round(clamp(score, 0, 100), 1);
		return result;
	}

	private static double clamp(double value, double min, double max) {
		return Math.max(min, Math.min(max, value));
	}

	private static double round(double value, int precision) {
		double scale = Math.pow(10, precision);
		return Math.round(value * scale) / scale;
	}
}
