/*
 * Converts raw bytes into a T, and can be written as a lambda.
 */
package moka.sdk.api

fun interface Deserializer<out T> {
    fun deserialize(byteArray: ByteArray): T
}
