/*
 * Collects the target, schedule, emitter and serializer for a publisher through the DSL, then
 * build() wires them into a single RSocketPublish and a Publisher. Name and all four settings must
 * be set before build(), or their notNull delegates throw IllegalStateException.
 */
package moka.sdk.api

import kotlin.properties.Delegates.notNull
import moka.sdk.internal.Env
import moka.sdk.internal.Publisher
import moka.sdk.internal.rsocket.RSocketPublish

/**
 * A [MessagingComponentBuilder] used to create a new [Publisher].
 */
public class PublisherBuilder<T> : MessagingComponentBuilder() {
  public var publishTo: String by notNull()

  public var schedule: Schedule by notNull()

  /**
   * Set only through publish(); the out projection accepts emitters of any subtype of T.
   */
  private var messageEmitter: MessageEmitter<out T> by notNull()

  private var serializer: Serializer<in T> by notNull()

  public fun publish(messageEmitter: MessageEmitter<out T>) {
    this.messageEmitter = messageEmitter
  }

  public fun serialize(serializer: Serializer<in T>) {
    this.serializer = serializer
  }

  override fun build(): MessagingComponent {
    // This one instance both sends messages and, through close + publish, is closed after the
    // user's onClose block.
    val publish = RSocketPublish(
      sharedHostnameResolver,
      serializer,
      publishTo,
      Env.messagingPort,
      Env.messagingToken
    )

    return Publisher(
      name,
      close + publish,
      schedule,
      messageEmitter,
      publish
    )
  }
}
