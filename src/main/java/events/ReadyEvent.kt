/*
 * Single event value that ConditionalEventHandler hands to its callback, when given
 * ConnectedState, per its test.
 */
package events

object ReadyEvent
