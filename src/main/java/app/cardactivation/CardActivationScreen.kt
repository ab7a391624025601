/*
 * Shows the activation screen from two of the view model's state flows. It shows a full-size
 * spinner until the activation gateway loads, then the gateway's progress view, and once a
 * customer fee has loaded, the fee's view instead.
 */
package app.cardactivation

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import components.ProgressIndicator
import eu.autopay.pay.sdk.model.APCustomerFee
import eu.autopay.pay.sdk.model.APGateway
import state.SuccessState

@Composable
fun CardActivationScreen(viewModel: CardActivationViewModel) {
    val activation by viewModel.activationState.collectAsState()
    val customerFee by viewModel.customerFeeState.collectAsState()
    // Any state other than SuccessState, or data of another type, gives null here.
    val gateway = (activation as? SuccessState<*>)?.data as? APGateway
    val fee = (customerFee as? SuccessState<*>)?.data as? APCustomerFee
    // The fee is checked first, so a loaded fee replaces the gateway view, as
    // CardActivationScreenTest expects.
    when {
        fee != null -> customerFeeProgress(fee)
        gateway != null -> gatewayProgress(gateway)
        else -> ProgressIndicator(Modifier.fillMaxSize())
    }
}
