/*
 * Declares a suspending callback that takes one message and returns nothing.
 */
package moka.sdk.api

fun interface MessageHandler<T> {

  suspend fun handle(message: T)
}
