/*
 * Collects a subscriber's topic, message handler and deserializer, and turns them into a
 * Subscriber that receives that topic through an RSocketSubscribe on the shared RSocket server.
 */
package moka.sdk.api

import kotlin.properties.Delegates
import moka.sdk.internal.Subscriber
import moka.sdk.internal.rsocket.RSocketSubscribe

class SubscriberBuilder<T> : MessagingComponentBuilder() {
    var subscribeTo by Delegates.notNull<String>()
    private var messageHandler by Delegates.notNull<MessageHandler<in T>>()
    private var deserializer by Delegates.notNull<Deserializer<T>>()

    fun onMessage(messageHandler: MessageHandler<in T>) {
        this.messageHandler = messageHandler
    }

    fun deserialize(deserializer: Deserializer<T>) {
        this.deserializer = deserializer
    }

    /**
     * Reading any of the three notNull properties while still unset throws IllegalStateException
     * here, so subscribeTo, onMessage and deserialize must all be set first.
     */
    override fun build(): MessagingComponent {
        return Subscriber(
            name = name,
            onClose = close,
            messageHandler = messageHandler,
            subscribe = RSocketSubscribe(
                sharedRSocketServer = sharedRSocketServer,
                deserializer = deserializer,
                topic = subscribeTo,
            ),
        )
    }
}
