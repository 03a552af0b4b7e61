/*
 * A suspending, callable sender for a batch of messages that can also be closed.
 */
package moka.sdk.internal

import java.io.Closeable

interface Publish<T> : Closeable {
    suspend operator fun invoke(messages: Iterable<T>)
}
