/*
 * Declares a suspending source that yields a batch of messages each time it is called.
 */
package moka.sdk.api

fun interface MessageEmitter<T> {

  suspend fun emit(): Iterable<T>
}
