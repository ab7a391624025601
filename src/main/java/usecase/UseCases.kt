/*
 * Each wrapper's execute forwards to one GatewayRepository method and returns its result or
 * exception unchanged. ServiceLocator builds them around one shared repository.
 */
package usecase

import eu.autopay.pay.sdk.model.APCardData
import repository.GatewayRepository

class GetCardActivationGatewayUseCase(private val repository: GatewayRepository) {
    suspend fun execute() = repository.getCardActivationGateway()
}

/**
 * Has no execute; unlike the others it exposes its repository publicly.
 */
class GetRegulationsUseCase(val repository: GatewayRepository)

class GetCustomerFeeUseCase(private val repository: GatewayRepository) {
    suspend fun execute(gatewayId: Long) = repository.getCustomerFee(gatewayId)
}

class ProceedTransactionWithCardUseCase(private val repository: GatewayRepository) {
    suspend fun execute(cardData: APCardData) = repository.proceedTransaction(cardData)
}

class ApplyCardPaymentTokenUseCase
