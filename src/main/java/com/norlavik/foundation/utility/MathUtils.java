/*
 * Small numeric conversions for amounts and numeric strings, where null or empty text becomes null
 * instead of failing.
 */
package com.norlavik.foundation.utility;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class MathUtils {

    /**
     * BigDecimal.valueOf works from Double.toString, so 2.675 rounds HALF_UP to 2.68, not 2.67. A
     * null amount throws NullPointerException on unboxing.
     */
    public static Double roundOffAmount(Double amount){
        return BigDecimal.valueOf(amount).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    public static Double stringToDecimal(String value){
        return !org.springframework.util.StringUtils.hasLength(value) ? null : Double.parseDouble(value);
    }

    /**
     * Fractions are truncated toward zero: "12.9" gives 12 and "-3.7" gives -3. Blank text such as
     * " " is not empty and throws NumberFormatException.
     */
    public static Integer decimalToInt(String value){
        return !org.springframework.util.StringUtils.hasLength(value) ? null : new BigDecimal(value).intValue();
    }
}
