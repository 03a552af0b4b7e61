/*
 * Builds a component that reads messages from subscribeTo, passes each one through an emitting
 * handler, and publishes every non-null result to publishTo. Set subscribeTo, publishTo,
 * onMessage, deserialize and serialize before build. Reading any notNull property while it is
 * unset throws IllegalStateException. build pairs one RSocketPublish, made from the serializer,
 * the shared hostname resolver and Env port and token, with an RSocketSubscribe on the shared
 * server that uses the deserializer.
 */
package moka.sdk.api

import kotlin.properties.Delegates
import moka.sdk.internal.Env
import moka.sdk.internal.Publish
import moka.sdk.internal.Subscriber
import moka.sdk.internal.rsocket.RSocketPublish
import moka.sdk.internal.rsocket.RSocketSubscribe

class ForwardingSubscriberBuilder<In, Out> internal constructor() : MessagingComponentBuilder() {

  var subscribeTo: String by Delegates.notNull()
  var publishTo: String by Delegates.notNull()

  private var emittingMessageHandler: EmittingMessageHandler<In, Out> by Delegates.notNull()

  private var deserializer: Deserializer<In> by Delegates.notNull()
  private var serializer: Serializer<Out> by Delegates.notNull()

  override fun build(): MessagingComponent {

    val publish =
      RSocketPublish(sharedHostnameResolver, serializer, publishTo, Env.messagingPort, Env.messagingToken)

    return Subscriber(
      name,
      close + publish,
      messageHandler = publish + emittingMessageHandler,
      subscribe = RSocketSubscribe(sharedRSocketServer, deserializer, subscribeTo)
    )
  }

  fun onMessage(emittingMessageHandler: EmittingMessageHandler<In, Out>) {
    this.emittingMessageHandler = emittingMessageHandler
  }

  fun deserialize(deserializer: Deserializer<In>) {
    this.deserializer = deserializer
  }

  fun serialize(serializer: Serializer<Out>) {
    this.serializer = serializer
  }

  companion object {
    /**
     * Produce a {@link MessageHandler} that combines a custom handler with a publish.
     */
    private operator fun <In, Out> Publish<Out>.plus(emittingMessageHandler: EmittingMessageHandler<In, Out>) =
      object : MessageHandler<In> {
        override suspend fun handle(message: In) {
          // The handler's return value is passed straight to the publish; a handler that throws or
          // returns null publishes nothing.
          emittingMessageHandler.handle(message)?.let { invoke(it) }
        }
      }
  }
}
