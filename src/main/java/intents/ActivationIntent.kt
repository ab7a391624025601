/*
 * User actions for the view model's handleIntent. The sealed interface lets a when over them be
 * exhaustive. Per the tests, a null gateway means the already loaded activation gateway.
 */
package intents

import eu.autopay.pay.sdk.model.APCardData
import eu.autopay.pay.sdk.model.APGateway

sealed interface ActivationIntent

object ReloadIntent : ActivationIntent

data class SelectGatewayIntent(val gateway: APGateway?) : ActivationIntent

data class SubmitCardIntent(val cardData: APCardData) : ActivationIntent

data class ConfirmCardIntent(val cardData: APCardData) : ActivationIntent
