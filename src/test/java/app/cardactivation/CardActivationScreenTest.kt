/*
 * Checks through a Compose test rule that the two progress views each show an indeterminate
 * progress bar under their own test tag. It also checks that CardActivationScreen, backed by a
 * view model making real HTTP calls to StubGateway, moves from the gateway view to the customer
 * fee view.
 */
package app.cardactivation

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createComposeRule
import config.MerchantConfig
import eu.autopay.pay.sdk.model.APCustomerFee
import eu.autopay.pay.sdk.model.APGateway
import java.math.BigDecimal
import org.junit.Rule
import org.junit.Test
import stubs.StubGateway

class CardActivationScreenTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * The progress bar may sit anywhere below the tagged node.
     */
    private fun progressUnder(tag: String) =
        hasTestTag(tag) and hasAnyDescendant(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate))

    /**
     * Non-throwing check for waitUntil: it reports whether any match exists instead of asserting,
     * and uses the unmerged tree like the asserts.
     */
    private fun shows(tag: String) = rule.onAllNodes(progressUnder(tag), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun placeholdersShowProgressUnderTheirTags() {
        rule.setContent {
            Column {
                gatewayProgress(APGateway(1))
                customerFeeProgress(APCustomerFee(1, BigDecimal.ONE))
            }
        }
        rule.onNode(progressUnder("gatewayProgress"), useUnmergedTree = true).assertExists()
        rule.onNode(progressUnder("customerFeeProgress"), useUnmergedTree = true).assertExists()
    }

    @Test
    fun screenShowsGatewayThenCustomerFeeProgress() {
        // use stops the server even if a wait times out. MerchantConfig is global, so the URL is
        // set before the view model starts its first load.
        StubGateway().use { gateway ->
            MerchantConfig.gatewayUrl = gateway.url
            val viewModel = CardActivationViewModel()
            rule.setContent { CardActivationScreen(viewModel) }
            // Waits up to ten seconds for the activation gateway to arrive over HTTP.
            rule.waitUntil(10_000) { shows("gatewayProgress") }
            // A null gateway means the loaded gateway 1; once its fee arrives, the screen switches
            // views because it checks the fee first.
            viewModel.loadCustomerFee(null)
            rule.waitUntil(10_000) { shows("customerFeeProgress") }
        }
    }
}
