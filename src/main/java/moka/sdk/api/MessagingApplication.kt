/*
 * Describes a named application that holds messaging components and can be started and shut down.
 */
package moka.sdk.api

interface MessagingApplication {

  val name: String

  val messagingComponents: Collection<MessagingComponent>

  fun start()

  fun shutdown()
}
