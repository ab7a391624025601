package eu.autopay.pay.sdk.data.network.utils

import com.fasterxml.jackson.databind.ObjectMapper

object PreTransactionUtils {
    private val mapper = ObjectMapper()

    // Reads a Google Pay PaymentData JSON and returns its paymentMethodData.tokenizationData.token
    fun extractPaymentTokenFromGooglePayPaymentToken(token: String?): String? =
        token?.let { mapper.readTree(it).at("/paymentMethodData/tokenizationData/token").textValue() }
}
