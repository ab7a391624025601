/*
 * Starts the SDK the way a host app would, against the stand-in gateway from stubs/.
 * Arguments: [cardNumber] [expiryMonth] [expiryYear] [cvv] [firstName] [lastName]
 */
package example

import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import app.cardactivation.CardActivationScreen
import app.cardactivation.CardActivationViewModel
import com.fasterxml.jackson.databind.ObjectMapper
import config.MerchantConfig
import domain.DccStatus
import eu.autopay.pay.sdk.model.APCardData
import eu.autopay.pay.sdk.model.APProduct
import eu.autopay.pay.sdk.model.APTransactionData
import intents.SelectGatewayIntent
import intents.SubmitCardIntent
import java.math.BigDecimal
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import request.DccRequest
import request.PreTransactionRequest
import state.SuccessState
import stubs.StubGateway

/**
 * Points the SDK at the local stub, builds a card from the arguments, prints every view-model
 * state as it changes, drives activation, prints two sample requests and then shows the screen.
 */
fun main(args: Array<String>) {
    val gateway = StubGateway()
    // Set before the view model is built, so its requests go to the stub's loopback port.
    MerchantConfig.gatewayUrl = gateway.url
    MerchantConfig.acceptorId = "example-acceptor"
    // The arguments map out of order: 4 and 5 become the two name fields, or null when absent, and
    // a non-numeric month or year throws here.
    val card = APCardData(
        args.getOrElse(0) { "4111111111111111" }, args.getOrNull(4), args.getOrNull(5),
        args.getOrElse(1) { "12" }.toInt(), args.getOrElse(2) { "2030" }.toInt(), args.getOrElse(3) { "123" }
    )

    val viewModel = CardActivationViewModel()
    viewModel.onTokenExpired = { println("error: ${it?.message}") }
    val states = mapOf(
        "activation" to viewModel.activationState,
        "regulations" to viewModel.regulationsState,
        "customerFee" to viewModel.customerFeeState,
        "card" to viewModel.cardState
    )
    @OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
    GlobalScope.launch {
        // Each flow gets its own child coroutine because collecting a StateFlow never returns.
        states.forEach { (name, flow: StateFlow<Any>) -> launch { flow.collect { println("$name: $it") } } }
        // Suspends until activation has loaded successfully, so both intents run only after that.
        viewModel.activationState.first { it is SuccessState<*> }
        viewModel.handleIntent(SelectGatewayIntent(null))
        viewModel.handleIntent(SubmitCardIntent(card))
    }

    // Prints JSON for a sample DCC request, built apart from the view model.
    println(ObjectMapper().writeValueAsString(DccRequest(card, DccStatus.DCC_SELECTED, "EUR", null)))
    val order = APTransactionData(
        "order-1", BigDecimal("10.50"), 1, "en",
        products = listOf(APProduct(BigDecimal("10.5"), mapOf("name" to "Card activation")))
    )
    println(PreTransactionRequest(order, "1.0", "1001").toParamMap())

    application {
        // Closing the window stops the stub server before the application exits.
        Window(onCloseRequest = { gateway.close(); exitApplication() }, title = "Card activation") {
            CardActivationScreen(viewModel)
        }
    }
}
