package app.events

import events.ReadyEvent
import kotlinx.coroutines.CoroutineScope
import state.ConnectedState
import state.GatewayState

/**
 * Acts as a suspend function taking a scope, but ignores the scope: only the state given at
 * construction decides.
 */
public class ConditionalEventHandler(
    private val state: GatewayState,
    private val callback: (ReadyEvent) -> Unit
) : suspend (CoroutineScope) -> Unit
{
    override suspend fun invoke(scope: CoroutineScope)
    {
        // Any state other than ConnectedState leaves the callback uncalled.
        if (state is ConnectedState)
        {
            callback(ReadyEvent)
        }
    }
}
