/*
 * Each public method builds a path and hands it to the inline call, which takes the JSON result
 * type from the method's declared return type and runs the request on the IO dispatcher. Only
 * getRegulations wraps failure in a Result; the other three throw SdkException to their caller.
 */
package repository

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import config.MerchantConfig
import errors.SdkErrorType
import errors.SdkException
import eu.autopay.pay.sdk.model.APCardData
import eu.autopay.pay.sdk.model.APCustomerFee
import eu.autopay.pay.sdk.model.APGateway
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Talks to the payment gateway at MerchantConfig.gatewayUrl with JSON over HTTP. A 401 answer
 * becomes a TOKEN_EXPIRED SdkException, any other failure a GATEWAY_ERROR one.
 */
class GatewayRepository {
    /**
     * Kotlin-module mapper, so data classes without no-arg constructors, such as APCustomerFee,
     * can be read from JSON.
     */
    private val mapper = jacksonObjectMapper()

    suspend fun getCardActivationGateway(): APGateway = call("GET", "/gateways/card-activation")

    /**
     * runCatching also catches CancellationException, so a cancelled fetch comes back as a failed
     * Result.
     */
    suspend fun getRegulations(gatewayId: Long): Result<List<String>> =
        runCatching { call("GET", "/gateways/$gatewayId/regulations") }

    suspend fun getCustomerFee(gatewayId: Long): APCustomerFee = call("GET", "/gateways/$gatewayId/fee")

    suspend fun proceedTransaction(cardData: APCardData): Map<String, String> =
        call("POST", "/transactions", cardData)

    /**
     * inline with reified T lets readValue see the real type at runtime: for getCustomerFee,
     * {"gatewayId":2,"fee":"1.50"} becomes APCustomerFee(2, 1.50).
     */
    private suspend inline fun <reified T> call(method: String, path: String, body: Any? = null): T =
        withContext(Dispatchers.IO) {
            // Plain concatenation, e.g. base URL plus "/gateways/2/fee".
            val connection = URL(MerchantConfig.gatewayUrl + path).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = method
                // Only proceedTransaction passes a body; the GET calls send none.
                if (body != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.outputStream.use { mapper.writeValue(it, body) }
                }
                // Reading the code sends the request and waits for the answer, so the body must
                // already be written.
                when (val code = connection.responseCode) {
                    // Not an IOException, so the catch below lets it pass unchanged.
                    HttpURLConnection.HTTP_UNAUTHORIZED -> throw SdkException(SdkErrorType.TOKEN_EXPIRED, "Token expired")
                    in 200..299 -> connection.inputStream.use { mapper.readValue<T>(it) }
                    else -> throw SdkException(SdkErrorType.GATEWAY_ERROR, "Gateway answered $code")
                }
            } catch (e: IOException) {
                // Covers connecting, writing and reading, and Jackson's parse errors too, since
                // JsonProcessingException extends IOException; the cause is kept.
                throw SdkException(SdkErrorType.GATEWAY_ERROR, "Gateway not reachable", e)
            } finally {
                // Runs on every path, whether a value is returned or an exception is thrown.
                connection.disconnect()
            }
        }
}
