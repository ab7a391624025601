/*
 * Checks that ConditionalEventHandler, passed as a coroutine block, calls back with ReadyEvent for
 * ConnectedState and does nothing for DisconnectedState.
 */
package app.events

import events.ReadyEvent
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import state.ConnectedState
import state.DisconnectedState

class ConditionalEventHandlerTest {
    @Test
    fun callsBackWithReadyEventOnlyWhenConnected() = runBlocking {
        val events = mutableListOf<ReadyEvent>()
        // join lets each handler finish, so the list is final before the assert.
        launch(block = ConditionalEventHandler(ConnectedState) { events += it }).join()
        launch(block = ConditionalEventHandler(DisconnectedState) { events += it }).join()
        assertEquals(listOf(ReadyEvent), events)
    }
}
