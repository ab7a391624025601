/*
 * Connection state with two values; ConditionalEventHandler emits ReadyEvent only for
 * ConnectedState, per its test.
 */
package state

sealed class GatewayState

object ConnectedState : GatewayState()

object DisconnectedState : GatewayState()
