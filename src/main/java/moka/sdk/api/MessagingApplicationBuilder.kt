/*
 * Collects messaging components through a unary-plus DSL operator and builds the internal
 * application from them, along with the name, port and credentials read from Env.
 */
package moka.sdk.api

import moka.sdk.internal.Env

@MokaDsl
class MessagingApplicationBuilder internal constructor() {

  private val messagingComponents = mutableListOf<MessagingComponent>()

  val config: Config = Config.initialize()

  operator fun MessagingComponent.unaryPlus() {
    messagingComponents.add(this)
  }

  internal fun build(): MessagingApplication {

    // Duplicate component names fail with IllegalStateException; for example, two components both
    // named "a" give a size of 2 against 1 distinct name.
    check(messagingComponents.size == messagingComponents.distinctBy { it.name }.size) {
      "each messaging component must have a unique name"
    }

    return moka.sdk.internal.MessagingApplication(
      Env.name,
      messagingComponents,
      Env.appPort,
      Env.username,
      Env.password,
    )
  }
}
