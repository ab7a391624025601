package request

import com.fasterxml.jackson.dataformat.xml.XmlMapper
import config.MerchantConfig
import eu.autopay.pay.sdk.model.APProduct
import eu.autopay.pay.sdk.model.APTransactionData
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PreTransactionRequestTest {
    /**
     * Amounts 10.5 and 2.5 exercise two-decimal formatting. The params map has an Amount key that
     * clashes with the field.
     */
    private val data = APTransactionData(
        "order-1", BigDecimal("10.5"), 3, "pl", email = "a@b.pl",
        googlePaymentToken = """{"paymentMethodData":{"tokenizationData":{"token":"tok-1"}}}""",
        products = listOf(APProduct(BigDecimal("2.5"), mapOf("name" to "mug"))),
        params = mapOf("Amount" to "1.00", "Extra" to "e")
    )

    /**
     * Writes the request as XML with Jackson's XmlMapper. The hash uses MerchantConfig.acceptorId,
     * so it is set first.
     */
    @Test
    fun writesXmlElementsWithTokenProductsAndHash() {
        MerchantConfig.acceptorId = "acceptor-9"
        val xml = XmlMapper().writeValueAsString(PreTransactionRequest(data, "2.0", "svc"))
        // SHA-256 of "svc|order-1|10.50|acceptor-9"
        val hash = "116ec7eba11cc91a8ee890c925a67463e6fbbb6abe1df32f7def463aa085f6f7"
        // Each element is checked on its own, so order and surrounding XML are not pinned; the
        // message names any missing element.
        for (element in listOf(
            "<VersionSDK>2.0</VersionSDK>", "<ServiceID>svc</ServiceID>", "<OrderID>order-1</OrderID>",
            "<Amount>10.50</Amount>", "<GatewayID>3</GatewayID>", "<Language>pl</Language>",
            "<CustomerEmail>a@b.pl</CustomerEmail>", "<PaymentToken>tok-1</PaymentToken>",
            "<subAmount>2.50</subAmount>", "<Hash>$hash</Hash>"
        )) assertTrue(element, xml.contains(element))
    }

    @Test
    fun paramMapDropsNullFieldsAndLetsParamsOverride() {
        // The map has no Hash or products, and params win on clashes: Amount is "1.00" from
        // params, not "10.50", and Extra is added. Null authorizationCode and phone give no keys.
        assertEquals(
            mapOf(
                "VersionSDK" to "2.0", "ServiceID" to "svc", "OrderID" to "order-1", "Amount" to "1.00",
                "GatewayID" to "3", "Language" to "pl", "CustomerEmail" to "a@b.pl", "PaymentToken" to "tok-1", "Extra" to "e"
            ),
            PreTransactionRequest(data, "2.0", "svc").toParamMap()
        )
    }
}
