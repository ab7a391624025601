/*
 * States that DccRequest writes as dccState by their names, such as "DCC_DECLINED" in its test.
 */
package domain

enum class DccStatus { DCC_CHECK_FAILED, DCC_NOT_ELIGIBLE, DCC_DECLINED, DCC_SELECTED }
