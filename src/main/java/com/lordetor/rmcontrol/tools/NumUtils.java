/*
 * Rounds a float to a fixed number of decimal places, with halves rounded away from zero.
 */
package com.lordetor.rmcontrol.tools;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class NumUtils {

    /**
     * 四舍五入保留 scale 位小数
     */
    public static float getFloatHanfUp(float value, int scale) {
        // Going through Float.toString rounds the printed digits, so 2.345f at scale 2 gives 2.35.
        return new BigDecimal(Float.toString(value)).setScale(scale, RoundingMode.HALF_UP).floatValue();
    }
}
