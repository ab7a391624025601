package app.events

import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import p.ReadyEvent
import t.ConnectedState
import t.DisconnectedState

class ConditionalEventHandlerTest {
    @Test
    fun callsBackWithReadyEventOnlyWhenConnected() = runBlocking {
        val events = mutableListOf<ReadyEvent>()
        launch(block = ConditionalEventHandler(ConnectedState) { events += it }).join()
        launch(block = ConditionalEventHandler(DisconnectedState) { events += it }).join()
        assertEquals(listOf(ReadyEvent), events)
    }
}
