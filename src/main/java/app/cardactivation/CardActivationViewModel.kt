/*
 * Drives a card activation screen. On creation it loads the activation gateway. On later intents
 * it fetches regulations and the customer fee, or submits card data. Each load writes into its own
 * Any-typed state flow through launchLoad, and is skipped while that flow already holds
 * LoadingState. Failures reach the host only through the onTokenExpired callback, and the
 * companion resolves use cases lazily from ServiceLocator.
 */
package app.cardactivation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import di.ServiceLocator
import errors.SdkErrorType
import errors.SdkException
import eu.autopay.pay.sdk.model.APCardData
import eu.autopay.pay.sdk.model.APGateway
import intents.ActivationIntent
import intents.ConfirmCardIntent
import intents.ReloadIntent
import intents.SelectGatewayIntent
import intents.SubmitCardIntent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import results.RegulationsResult
import state.IdleState
import state.LoadingState
import state.SuccessState
import state.launchLoad
import usecase.ApplyCardPaymentTokenUseCase
import usecase.GetCardActivationGatewayUseCase
import usecase.GetCustomerFeeUseCase
import usecase.GetRegulationsUseCase
import usecase.ProceedTransactionWithCardUseCase

open class CardActivationViewModel : ViewModel() {

    // Step 1: get activation gateways
    private val cardActivationGatewayUseCase: GetCardActivationGatewayUseCase by lazy {
        // The use case is resolved on first access, not at construction, so a lookup failure only
        // becomes an SdkException when the use case is first needed.
        provideCardActivationGatewayUseCase()
    }
    /**
     * Holds IdleState until the first load. selectGateway and loadCustomerFee read its
     * SuccessState data as their fallback gateway.
     */
    private val _activationStateFlow = MutableStateFlow<Any>(IdleState<Any>())
    open val activationState: StateFlow<Any> = _activationStateFlow.asStateFlow()
    var activationToken: String? = null
    var onActivationError: ((Throwable) -> Unit)? = null
    /**
     * Both error handlers invoke this callback; when the host leaves it null, failures produce no
     * notification.
     */
    var onTokenExpired: ((Throwable?) -> Unit)? = null
    var onSuccess: ((Any?) -> Unit)? = null

    // Step 2: proceed transaction
    private val proceedTransactionUseCase: ProceedTransactionWithCardUseCase by lazy { provideProceedTransactionUseCase() }
    private val applyTokenUseCase: ApplyCardPaymentTokenUseCase by lazy { provideApplyTokenUseCase() }

    // Regulations fetch
    private val regulationsUseCase: GetRegulationsUseCase by lazy { provideRegulationsUseCase() }
    private val _regulationsStateFlow = MutableStateFlow<Any>(IdleState<Any>())
    open val regulationsState: StateFlow<Any> = _regulationsStateFlow.asStateFlow()

    // Customer fee fetch
    private val customerFeeUseCase: GetCustomerFeeUseCase by lazy { provideCustomerFeeUseCase() }
    private val _customerFeeStateFlow = MutableStateFlow<Any>(IdleState<Any>())
    open val customerFeeState: StateFlow<Any> = _customerFeeStateFlow.asStateFlow()

    private val _cardStateFlow = MutableStateFlow<Any>(IdleState<Any>())
    val cardState: StateFlow<Any> = _cardStateFlow.asStateFlow()

    // Card submit idempotence flag
    private val _cardSubmittingFlow = MutableStateFlow(false)

    /**
     * Starts the gateway load as soon as the view model is created, before any intent arrives.
     */
    init {
        loadCardActivation()
    }

    /**
     * SubmitCardIntent and ConfirmCardIntent both end in submitCard, so they behave the same here.
     */
    fun handleIntent(intent: ActivationIntent) {
        when (intent) {
            ReloadIntent -> loadCardActivation()
            is SelectGatewayIntent -> {
                selectGateway(intent.gateway)
            }
            is SubmitCardIntent -> submitCard(intent.cardData)
            is ConfirmCardIntent -> submitCard(intent.cardData)
        }
    }

    open fun loadCardActivation() {
        // Ignores reload requests while a gateway load is still in flight, so only one runs at a
        // time.
        if (activationState.value is LoadingState<*>) return
        launchLoad(
            flow = _activationStateFlow,
            onError = ::handleExpiredToken
        ) {
            cardActivationGatewayUseCase.execute()
        }
    }

    private fun selectGateway(gateway: APGateway?) {
        if (regulationsState.value is LoadingState<*>) return
        // Without an explicit gateway, fall back to the loaded activation gateway
        val id = (gateway ?: (activationState.value as? SuccessState<*>)?.data as APGateway?)?.gatewayId
        if (id != null) {
            // Regulations are fetched through the use case's repository with the resolved id. They
            // are wrapped in RegulationsResult, which is the block's result handed to launchLoad.
            launchLoad(_regulationsStateFlow, onError = ::handleExpiredToken) {
                val result = RegulationsResult(regulationsUseCase.repository.getRegulations(id))
                if (result.isSuccess) {
                    // The fee load is chained only after successful regulations and gets the
                    // original argument, so a null gateway falls back to the activation gateway
                    // again inside loadCustomerFee.
                    loadCustomerFee(gateway)
                }
                result
            }
        }
    }

    /**
     * Returns without work when no gateway id resolves or a fee load is already running.
     */
    fun loadCustomerFee(gateway: APGateway?) {
        if (customerFeeState.value is LoadingState<*>) return
        val id = (gateway ?: (activationState.value as? SuccessState<*>)?.data as APGateway?)?.gatewayId
        if (id != null) {
            launchLoad(_customerFeeStateFlow, onError = ::handleExpiredToken) {
                customerFeeUseCase.execute(id)
            }
        }
    }

    /**
     * Sends card data through the transaction use case into cardState. Failures go to
     * handleSubmitFailure, not handleExpiredToken.
     */
    fun submitCard(data: APCardData) {
        if (_cardSubmittingFlow.value) return
        _cardSubmittingFlow.value = true
        launchLoad(_cardStateFlow, onError = { handleSubmitFailure(it) }) {
            try {
                proceedTransactionUseCase.execute(data)
            } finally {
                _cardSubmittingFlow.value = false
            }
        }
    }

    private fun handleSubmitFailure(error: Throwable) {
        // Unlike handleExpiredToken, every submit failure is forwarded: an SdkException is
        // converted to its public form and other errors pass unchanged.
        onTokenExpired?.invoke(if (error is SdkException) error.toPublicError() else error)
        // Resetting cardState to IdleState lets the card form be submitted again.
        viewModelScope.launch { _cardStateFlow.emit(IdleState<Any>()) }
    }

    internal fun handleExpiredToken(error: Throwable) {
        // Only TOKEN_EXPIRED SdkExceptions reach the callback; other load errors produce none.
        if (error is SdkException && error.type == SdkErrorType.TOKEN_EXPIRED) {
            onTokenExpired?.invoke(error.toPublicError())
        }
    }

    companion object {

        /**
         * Each provider looks up its use case by the class simple name. If the lookup or cast
         * throws, any Exception is replaced by SdkException.create for that class.
         */
        private fun provideCardActivationGatewayUseCase(): GetCardActivationGatewayUseCase {
            return try {
                ServiceLocator.services[GetCardActivationGatewayUseCase::class.java.simpleName] as GetCardActivationGatewayUseCase
            } catch (e: Exception) {
                throw SdkException.create(GetCardActivationGatewayUseCase::class.java)
            }
        }

        private fun provideProceedTransactionUseCase(): ProceedTransactionWithCardUseCase {
            return try {
                ServiceLocator.services[ProceedTransactionWithCardUseCase::class.java.simpleName] as ProceedTransactionWithCardUseCase
            } catch (e: Exception) {
                throw SdkException.create(ProceedTransactionWithCardUseCase::class.java)
            }
        }

        private fun provideApplyTokenUseCase(): ApplyCardPaymentTokenUseCase {
            return try {
                ServiceLocator.services[ApplyCardPaymentTokenUseCase::class.java.simpleName] as ApplyCardPaymentTokenUseCase
            } catch (e: Exception) {
                throw SdkException.create(ApplyCardPaymentTokenUseCase::class.java)
            }
        }

        private fun provideRegulationsUseCase(): GetRegulationsUseCase {
            return try {
                ServiceLocator.services[GetRegulationsUseCase::class.java.simpleName] as GetRegulationsUseCase
            } catch (e: Exception) {
                throw SdkException.create(GetRegulationsUseCase::class.java)
            }
        }

        private fun provideCustomerFeeUseCase(): GetCustomerFeeUseCase {
            return try {
                ServiceLocator.services[GetCustomerFeeUseCase::class.java.simpleName] as GetCustomerFeeUseCase
            } catch (e: Exception) {
                throw SdkException.create(GetCustomerFeeUseCase::class.java)
            }
        }
    }
}
