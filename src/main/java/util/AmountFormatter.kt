/*
 * Two decimals, half up, no exponent: 10.5 gives "10.50", 1.005 gives "1.01".
 */
package util

import java.math.BigDecimal
import java.math.RoundingMode

object AmountFormatter {
    fun format(amount: BigDecimal): String = amount.setScale(2, RoundingMode.HALF_UP).toPlainString()
}
