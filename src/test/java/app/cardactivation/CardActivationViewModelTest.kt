/*
 * Drives CardActivationViewModel against StubGateway over real HTTP. It covers the initial gateway
 * load, each intent, expired-token and refused-card errors, an ignored second submit and a missing
 * use case. JUnit makes a new instance per test, so each test gets a fresh server, which tearDown
 * stops. Results are awaited by suspending on the state flows with a timeout.
 */
package app.cardactivation

import config.MerchantConfig
import di.ServiceLocator
import errors.SdkErrorType
import errors.SdkException
import eu.autopay.pay.sdk.model.APCardData
import eu.autopay.pay.sdk.model.APCustomerFee
import eu.autopay.pay.sdk.model.APGateway
import intents.ConfirmCardIntent
import intents.ReloadIntent
import intents.SelectGatewayIntent
import intents.SubmitCardIntent
import java.math.BigDecimal
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import results.RegulationsResult
import state.ErrorState
import state.IdleState
import state.SuccessState
import stubs.StubGateway
import usecase.GetCustomerFeeUseCase

class CardActivationViewModelTest {
    private val gateway = StubGateway()
    /**
     * The stub echoes the last four digits, 1111, as "card".
     */
    private val card = APCardData("4111111111111111", "Jan", null, 12, 2030, "123")

    @Before
    fun setUp() {
        // Unconfined main makes viewModelScope work start at once on the calling thread, with no
        // main loop needed.
        Dispatchers.setMain(Dispatchers.Unconfined)
        MerchantConfig.gatewayUrl = gateway.url
    }

    @After
    fun tearDown() {
        gateway.close()
        Dispatchers.resetMain()
    }

    /**
     * runBlocking brings the suspending wait onto the test thread; withTimeout turns a hang into a
     * failure after ten seconds.
     */
    private fun <T> await(block: suspend () -> T): T = runBlocking { withTimeout(10_000) { block() } }

    /**
     * StateFlow gives its current value first, so this returns at once on a held success. It
     * relies on each load putting LoadingState in before handleIntent returns, as launchLoad does
     * synchronously; otherwise an older success would satisfy it.
     */
    private fun data(flow: StateFlow<Any>) = (await { flow.first { it is SuccessState<*> } } as SuccessState<*>).data

    /**
     * complete only succeeds once, so the deferred keeps the first error passed to onTokenExpired
     * and ignores later ones.
     */
    private fun errors(viewModel: CardActivationViewModel) =
        CompletableDeferred<Throwable?>().also { errors -> viewModel.onTokenExpired = { errors.complete(it) } }

    @Test
    fun loadsGatewayAndHandlesEachIntent() {
        val viewModel = CardActivationViewModel()
        // Constructing the view model alone loads the activation gateway, id 1 at the stub.
        assertEquals(APGateway(1), data(viewModel.activationState))

        // A null selection uses the loaded gateway 1 for both regulations and fee.
        viewModel.handleIntent(SelectGatewayIntent(null))
        assertTrue((data(viewModel.regulationsState) as RegulationsResult).isSuccess)
        // BigDecimal equality compares scale, so the stub's "0.00" must be read as 0.00, not 0.
        assertEquals(APCustomerFee(1, BigDecimal("0.00")), data(viewModel.customerFeeState))
        // An explicit gateway overrides the loaded one: gateway 2 has one regulation and a fee of
        // 1.50.
        viewModel.handleIntent(SelectGatewayIntent(APGateway(2)))
        assertEquals(listOf("Card payment terms"), (data(viewModel.regulationsState) as RegulationsResult).regulations.getOrNull())
        assertEquals(APCustomerFee(2, BigDecimal("1.50")), data(viewModel.customerFeeState))
        viewModel.loadCustomerFee(APGateway(1))
        assertEquals(APCustomerFee(1, BigDecimal("0.00")), data(viewModel.customerFeeState))

        // Submit and confirm both post the card; the answers echo 1111 and then 0004.
        viewModel.handleIntent(SubmitCardIntent(card))
        assertEquals(mapOf("status" to "ACTIVATED", "card" to "1111"), data(viewModel.cardState))
        viewModel.handleIntent(ConfirmCardIntent(card.copy(cardNumber = "5500000000000004")))
        assertEquals(mapOf("status" to "ACTIVATED", "card" to "0004"), data(viewModel.cardState))
    }

    @Test
    fun expiredTokenReachesHostAndFailedLoadCanBeReloaded() {
        // Set before construction, so the very first gateway load already gets 401 and ends in
        // ErrorState.
        gateway.tokenExpired = true
        val viewModel = CardActivationViewModel()
        await { viewModel.activationState.first { it is ErrorState<*> } }
        // With no loaded gateway, a null selection and a null fee load change nothing; both flows
        // stay IdleState.
        viewModel.handleIntent(SelectGatewayIntent(null))
        viewModel.loadCustomerFee(null)
        assertTrue(viewModel.regulationsState.value is IdleState<*> && viewModel.customerFeeState.value is IdleState<*>)
        // The callback is set only now, so it is the reload's error that completes the deferred.
        val errors = errors(viewModel)
        viewModel.handleIntent(ReloadIntent)
        val error = await { errors.await() } as SdkException
        assertEquals(SdkErrorType.TOKEN_EXPIRED, error.type)
        // The host must receive the error without a cause.
        assertNull(error.cause)
    }

    @Test
    fun refusedCardReachesHostAndCardStateGoesBackToIdle() {
        val viewModel = CardActivationViewModel()
        val errors = errors(viewModel)
        // An empty number makes the stub answer 400, a GATEWAY_ERROR that still reaches
        // onTokenExpired.
        viewModel.handleIntent(SubmitCardIntent(card.copy(cardNumber = "")))
        assertEquals(SdkErrorType.GATEWAY_ERROR, (await { errors.await() } as SdkException).type)
        // After the failure cardState must go back to IdleState, so that the next submit is
        // accepted.
        await { viewModel.cardState.first { it is IdleState<*> } }
        viewModel.handleIntent(SubmitCardIntent(card))
        assertEquals(mapOf("status" to "ACTIVATED", "card" to "1111"), data(viewModel.cardState))
    }

    @Test
    fun secondSubmitIsIgnoredWhileOneRuns() {
        // A StandardTestDispatcher that is never advanced keeps the submit's coroutine from
        // running, so it stays in LoadingState; this overrides setUp's dispatcher until tearDown.
        Dispatchers.setMain(StandardTestDispatcher())
        val viewModel = CardActivationViewModel()
        viewModel.handleIntent(SubmitCardIntent(card))
        val loading = viewModel.cardState.value
        viewModel.handleIntent(ConfirmCardIntent(card))
        // LoadingState has no equals, so assertSame proves no second launchLoad put in a new
        // instance.
        assertSame(loading, viewModel.cardState.value)
    }

    @Test
    fun missingUseCaseEndsInSdkExceptionWithoutCallback() {
        val name = GetCustomerFeeUseCase::class.java.simpleName
        // !! fails the test if the entry was already gone. The finally restores it because
        // ServiceLocator is shared by all tests.
        val useCase = ServiceLocator.services.remove(name)!!
        try {
            val viewModel = CardActivationViewModel()
            val errors = errors(viewModel)
            viewModel.loadCustomerFee(APGateway(1))
            // Read without waiting: the ErrorState must already be set when loadCustomerFee
            // returns.
            val error = (viewModel.customerFeeState.value as ErrorState<*>).error as SdkException
            assertEquals(SdkErrorType.USE_CASE_UNAVAILABLE, error.type)
            assertTrue(error.message!!.contains(name))
            // A missing use case must not be passed to onTokenExpired.
            assertTrue(!errors.isCompleted)
        } finally {
            ServiceLocator.services[name] = useCase
        }
    }
}
