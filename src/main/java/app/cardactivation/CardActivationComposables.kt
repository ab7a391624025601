/*
 * Composable progress placeholders for the card activation screen. Each fills the available space
 * inside padding and carries a test tag that UI tests can find.
 */
package app.cardactivation

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import components.ProgressIndicator
import eu.autopay.pay.sdk.model.APCustomerFee
import eu.autopay.pay.sdk.model.APGateway
import theme.Dimens

@Composable
internal fun gatewayProgress(gateway: APGateway) {
    ProgressIndicator(
        Modifier
            .fillMaxSize()
            .padding(horizontal = Dimens.paddingLarge, vertical = Dimens.paddingMedium)
            .testTag("gatewayProgress")
    )
}

@Composable
internal fun customerFeeProgress(fee: APCustomerFee) {
    // Uses uniform large padding, unlike the split horizontal and vertical padding in
    // gatewayProgress.
    ProgressIndicator(Modifier.padding(Dimens.paddingLarge).fillMaxSize().testTag("customerFeeProgress"))
}
