/*
 * Turns transaction data into a pre-transaction request. The Jackson XML annotations bind its
 * fields to element names, and toParamMap also flattens it into a string map. init fixes every
 * value: it copies the transaction fields, extracts the payment token from the Google Pay token
 * and formats the amount and each product's sub-amount. It computes the hash last, because the
 * digest reads the already assigned serviceId, orderId and amount fields. equals and hashCode
 * cover every field, the hash included.
 */
package request

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty
import eu.autopay.pay.sdk.data.network.utils.PreTransactionUtils
import eu.autopay.pay.sdk.model.APTransactionData
import config.MerchantConfig
import java.math.BigDecimal
import util.AmountFormatter
import util.DigestUtils

class PreTransactionRequest(
    transactionData: APTransactionData,
    versionSDK: String,
    serviceId: String
) {
    @JacksonXmlProperty(localName = "VersionSDK")
    private val versionSDK: String

    @JacksonXmlProperty(localName = "ServiceID")
    private val serviceId: String

    @JacksonXmlProperty(localName = "OrderID")
    private val orderId: String

    @JacksonXmlProperty(localName = "Amount")
    private val amount: BigDecimal

    @JacksonXmlProperty(localName = "GatewayID")
    private val gatewayId: Long

    @JacksonXmlProperty(localName = "Language")
    private val language: String

    @JacksonXmlProperty(localName = "AuthorizationCode")
    private val authorizationCode: String?

    @JacksonXmlProperty(localName = "CustomerEmail")
    private val customerEmail: String?

    @JacksonXmlProperty(localName = "CustomerPhone")
    private val customerPhone: String?

    @JacksonXmlProperty(localName = "PaymentToken")
    private val paymentToken: String?

    @JvmField
    val products: List<ProductItem>?

    @JvmField
    val params: Map<String, String>?

    @JacksonXmlProperty(localName = "Hash")
    private val hash: String

    init {
        this.versionSDK = versionSDK
        this.serviceId = serviceId
        orderId = transactionData.orderId
        amount = BigDecimal(AmountFormatter.format(transactionData.amount))
        gatewayId = transactionData.gatewayId
        language = transactionData.language
        authorizationCode = transactionData.authorizationCode
        customerEmail = transactionData.email
        customerPhone = transactionData.phone

        // The token passes through PreTransactionUtils rather than being copied as is. Its result
        // is kept even when null, and toParamMap then leaves PaymentToken out.
        paymentToken =
            PreTransactionUtils.extractPaymentTokenFromGooglePayPaymentToken(transactionData.googlePaymentToken)

        // Each product keeps its own params, but its price becomes text from AmountFormatter, the
        // same formatter toParamMap uses for the total amount.
        val products = transactionData.products.map { product ->
            ProductItem(AmountFormatter.format(product.subAmount), product.params)
        }

        // An empty product list or param map is stored as null, so two requests without products
        // or params compare and hash the same.
        this.products = if (products.isEmpty()) null else products
        this.params = if (transactionData.params.isEmpty()) null else transactionData.params

        // Signature over service, order, amount and acceptor
        // The amount is kept as AmountFormatter's text, so the digest signs the same amount that
        // the Amount element and toParamMap send: 10.5 and 10.50 both sign as 10.50.
        hash = DigestUtils.digest("${this.serviceId}|${this.orderId}|${this.amount}|${MerchantConfig.acceptorId}")
    }

    override fun toString(): String {
        return "PreTransactionRequest(" +
                "versionSDK=$versionSDK" +
                ", serviceId=$serviceId" +
                ", orderId=$orderId" +
                ", amount=$amount" +
                ", gatewayId=$gatewayId" +
                ", language=$language" +
                ", authorizationCode=$authorizationCode" +
                ", customerEmail=$customerEmail" +
                ", customerPhone=$customerPhone" +
                ", paymentToken=$paymentToken" +
                ", products=$products" +
                ", params=$params" +
                ", hash=$hash" +
                ')'
    }

    // Entries with null values are left out
    fun toParamMap(): Map<String, String> {
        // The caller's params are added after the fixed keys. On a key clash Kotlin's map plus
        // keeps the right-hand value, so a param named Amount would replace the formatted amount.
        val map = mapOf(
            "VersionSDK" to versionSDK,
            "ServiceID" to serviceId,
            "OrderID" to orderId,
            "Amount" to AmountFormatter.format(amount),
            "GatewayID" to gatewayId.toString(),
            "Language" to language,
            "AuthorizationCode" to authorizationCode,
            "CustomerEmail" to customerEmail,
            "CustomerPhone" to customerPhone,
            "PaymentToken" to paymentToken
        ) + params.orEmpty()

        // Only the four optional fields can be null here. Each such pair is dropped before toMap,
        // which keeps the insertion order of the remaining keys.
        return map.mapNotNull { (k, v) -> v?.let { k to it } }
            .toMap()
    }

    /**
     * Folds in every field with factor 31 in declaration order, using 0 for each null optional
     * field, so that it agrees with equals.
     */
    override fun hashCode(): Int {
        var result = versionSDK.hashCode()
        result = 31 * result + serviceId.hashCode()
        result = 31 * result + orderId.hashCode()
        result = 31 * result + amount.hashCode()
        result = 31 * result + gatewayId.hashCode()
        result = 31 * result + language.hashCode()
        result = 31 * result + (authorizationCode?.hashCode() ?: 0)
        result = 31 * result + (customerEmail?.hashCode() ?: 0)
        result = 31 * result + (customerPhone?.hashCode() ?: 0)
        result = 31 * result + (paymentToken?.hashCode() ?: 0)
        result = 31 * result + (products?.hashCode() ?: 0)
        result = 31 * result + (params?.hashCode() ?: 0)
        result = 31 * result + hash.hashCode()
        return result
    }

    /**
     * Equality needs every field to match. Because hash is derived from serviceId, orderId and
     * amount, comparing it adds nothing for two requests built with the same acceptor id.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PreTransactionRequest) return false

        if (versionSDK != other.versionSDK) return false
        if (serviceId != other.serviceId) return false
        if (orderId != other.orderId) return false
        if (amount != other.amount) return false
        if (gatewayId != other.gatewayId) return false
        if (language != other.language) return false
        if (authorizationCode != other.authorizationCode) return false
        if (customerEmail != other.customerEmail) return false
        if (customerPhone != other.customerPhone) return false
        if (paymentToken != other.paymentToken) return false
        if (products != other.products) return false
        if (params != other.params) return false
        if (hash != other.hash) return false

        return true
    }
}
