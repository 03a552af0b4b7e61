/*
 * Describes a named unit with suspending start and shutdown operations.
 */
package moka.sdk.api

interface MessagingComponent {

  val name: String

  suspend fun start()

  suspend fun shutdown()
}
