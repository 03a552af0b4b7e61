/*
 * A closeable subscription to one topic that yields a Flow of messages.
 */
package moka.sdk.internal

import java.io.Closeable

import kotlinx.coroutines.flow.Flow

interface Subscribe<T> : Closeable {

    val topic: String
    operator fun invoke(): Flow<T>
}
