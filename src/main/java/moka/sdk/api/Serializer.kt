package moka.sdk.api

/**
 * Turns one message into the bytes the publisher sends.
 */
public fun interface Serializer<T> {
  /**
   * Binary serialization of [message].
   */
  public fun serialize(message: T): ByteArray
}
