/*
 * Plain data classes for a gateway, its fee, card details and an order with products, passed
 * between host, view model, repository and request builders. GatewayRepository builds APGateway
 * and APCustomerFee from gateway JSON by property name.
 */
package eu.autopay.pay.sdk.model

import java.math.BigDecimal

data class APGateway(val gatewayId: Long)

// The fee that a gateway charges the customer
data class APCustomerFee(val gatewayId: Long, val fee: BigDecimal)

/**
 * Names sit between the number and the expiry and may be null, so positional callers must keep
 * this order.
 */
data class APCardData(
    val cardNumber: String,
    val firstName: String?,
    val lastName: String?,
    val expiryMonth: Int,
    val expiryYear: Int,
    val cvv: String
)

data class APProduct(val subAmount: BigDecimal, val params: Map<String, String>)

data class APTransactionData(
    val orderId: String,
    val amount: BigDecimal,
    val gatewayId: Long,
    val language: String,
    val authorizationCode: String? = null,
    val email: String? = null,
    val phone: String? = null,
    val googlePaymentToken: String? = null,
    val products: List<APProduct> = emptyList(),
    val params: Map<String, String> = emptyMap()
)
