package p

object ReadyEvent
