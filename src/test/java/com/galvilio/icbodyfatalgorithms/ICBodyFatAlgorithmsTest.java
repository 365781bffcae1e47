/*
 * Checks ICBodyFatAlgorithms.calc against hand-worked values and against the direction each input
 * moves the result. Also checks that ICAlgorithmManager's single-value getters give the same
 * numbers as one calc call.
 */
package com.galvilio.icbodyfatalgorithms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import cn.galvilio.icdevicemanager.common.ICAlgorithmManager;

public class ICBodyFatAlgorithmsTest {
  /**
   * sex is the SDK code: 1 is male, 2 is female, and anything else is unknown. An imp of 0 selects
   * the BMI-based branch.
   */
  static ICBodyFatAlgorithmsResult calc(double weight, int height, int sex, int age, double imp) {
    ICBodyFatAlgorithmsParams params = new ICBodyFatAlgorithmsParams();
    params.weight = weight;
    params.height = height;
    params.sex = ICBodyFatAlgorithmsSex.valueOf(sex);
    params.age = age;
    params.imp1 = imp;
    return ICBodyFatAlgorithms.calc(params);
  }

  @Test
  public void bmiIsWeightOverHeightSquared() {
    // 70 / 1.75² = 22.86, which rounds to 22.9. 90 / 1.7² = 31.14, which rounds to 31.1 even
    // without impedance.
    assertEquals(22.9, calc(70, 175, 1, 30, 500).bmi, 1e-9);
    assertEquals(31.1, calc(90, 170, 2, 30, 0).bmi, 1e-9);
  }

  @Test
  public void impedanceAndSexMoveBodyFatTheWayTheEquationsSay() {
    // Higher resistance shrinks the H²/R term. At 600 ohm the male fat-free mass is about 52.7 kg,
    // against 60.8 kg at 450 ohm, so body fat rises.
    assertTrue(calc(70, 175, 1, 30, 600).bfr > calc(70, 175, 1, 30, 450).bfr);
    double male = calc(70, 175, 1, 30, 500).bfr;
    double female = calc(70, 175, 2, 30, 500).bfr;
    double unknown = calc(70, 175, 0, 30, 500).bfr;
    // Unknown sex weights the male and female equations equally, so its result lands between them.
    assertTrue(male < unknown && unknown < female);
    // Without impedance, body fat comes from BMI and age (Deurenberg).
    assertEquals(1.2 * 22.9 + 0.23 * 30 - 10.8 - 5.4, calc(70, 175, 1, 30, 0).bfr, 0.05);
  }

  @Test
  public void theManagersGettersAgreeWithCalc() {
    // calc rounds each value, so the 1e-9 tolerances below hold only if each getter, called with
    // the same numbers, rounds the same way.
    ICBodyFatAlgorithmsResult result = calc(72.4, 170, 2, 41, 520);
    assertEquals(result.bmi, ICAlgorithmManager.getBMI(72.4, 170, 1, 0), 1e-9);
    assertEquals(result.bfr, ICAlgorithmManager.getBodyFatPercent(520, 0, 2, 41, 72.4, 170, 1, 0), 1e-9);
    assertEquals(result.subcutfat, ICAlgorithmManager.getSubcutaneousFatPercent(520, 0, 2, 41, 72.4, 170, 1, 0), 1e-9);
    assertEquals(result.vfal, ICAlgorithmManager.getVisceralFat(520, 0, 2, 41, 72.4, 170, 1, 0), 1e-9);
    assertEquals(result.muscle, ICAlgorithmManager.getMusclePercent(520, 0, 2, 41, 72.4, 170, 1, 0), 1e-9);
    assertEquals(result.bmr, ICAlgorithmManager.getBMR(520, 0, 2, 41, 72.4, 170, 1, 0));
    assertEquals(result.bone, ICAlgorithmManager.getBoneMass(520, 0, 2, 41, 72.4, 170, 1, 0), 1e-9);
    assertEquals(result.water, ICAlgorithmManager.getMoisturePercent(520, 0, 2, 41, 72.4, 170, 1, 0), 1e-9);
    assertEquals(result.age, ICAlgorithmManager.getPhysicalAge(520, 0, 2, 41, 72.4, 170, 1, 0), 1e-9);
    assertEquals(result.protein, ICAlgorithmManager.getProtein(520, 0, 2, 41, 72.4, 170, 1, 0), 1e-9);
    assertEquals(result.sm, ICAlgorithmManager.getSkeletalMuscle(520, 0, 2, 41, 72.4, 170, 1, 0), 1e-9);
  }
}
