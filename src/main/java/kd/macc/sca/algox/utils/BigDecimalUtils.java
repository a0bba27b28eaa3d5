/*
 * Replaces a null amount or quantity with zero, so callers can do arithmetic on it without a null
 * check.
 */
package kd.macc.sca.algox.utils;

import java.math.BigDecimal;

/**
 * 金额、数量工具
 */
public final class BigDecimalUtils {

    private BigDecimalUtils() {
    }

    public static BigDecimal getBigDecimalOrZero(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
