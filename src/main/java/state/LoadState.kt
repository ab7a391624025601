package state

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class IdleState<T> {
    override fun toString() = "IdleState"
}

class LoadingState<T> {
    override fun toString() = "LoadingState"
}

data class SuccessState<T>(val data: T)

data class ErrorState<T>(val error: Throwable)

/**
 * Puts LoadingState into the flow at once, runs the block in viewModelScope, then puts its result
 * as SuccessState, or on failure ErrorState, and hands the failure to onError.
 */
fun <T> ViewModel.launchLoad(flow: MutableStateFlow<Any>, onError: (Throwable) -> Unit, block: suspend () -> T) {
    flow.value = LoadingState<T>()
    viewModelScope.launch {
        try {
            flow.value = SuccessState(block())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            flow.value = ErrorState<T>(e)
            onError(e)
        }
    }
}
