/*
 * Builds one GatewayRepository and a use case for four classes, kept in a public mutable map. The
 * view-model test removes an entry to provoke USE_CASE_UNAVAILABLE, then puts it back.
 */
package di

import repository.GatewayRepository
import usecase.GetCardActivationGatewayUseCase
import usecase.GetCustomerFeeUseCase
import usecase.GetRegulationsUseCase
import usecase.ProceedTransactionWithCardUseCase

// Use cases by their class simple name, created with one repository on first use
object ServiceLocator {
    /**
     * All four use cases share this one instance.
     */
    private val repository = GatewayRepository()

    val services: MutableMap<String, Any> = mutableMapOf(
        GetCardActivationGatewayUseCase::class.java.simpleName to GetCardActivationGatewayUseCase(repository),
        GetRegulationsUseCase::class.java.simpleName to GetRegulationsUseCase(repository),
        GetCustomerFeeUseCase::class.java.simpleName to GetCustomerFeeUseCase(repository),
        ProceedTransactionWithCardUseCase::class.java.simpleName to ProceedTransactionWithCardUseCase(repository)
    )
}
