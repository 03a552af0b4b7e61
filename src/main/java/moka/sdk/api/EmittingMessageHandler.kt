/*
 * Suspending handler that turns one input message into many outputs, or null.
 */
package moka.sdk.api

fun interface EmittingMessageHandler<in In, Out> {

    suspend fun handle(message: In): Iterable<Out>?

}
