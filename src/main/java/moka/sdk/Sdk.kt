/*
 * Top-level DSL entry points that build the messaging application and its components. Each
 * function creates a fresh builder, runs the caller's lambda on it as the receiver to set its
 * properties, and then returns the result of build().
 */
package moka.sdk

import moka.sdk.api.ForwardingSubscriberBuilder
import moka.sdk.api.MessagingApplication
import moka.sdk.api.MessagingApplicationBuilder
import moka.sdk.api.MessagingComponent
import moka.sdk.api.PublisherBuilder
import moka.sdk.api.SubscriberBuilder

fun messagingApplication(initializer: MessagingApplicationBuilder.() -> Unit): MessagingApplication =
    MessagingApplicationBuilder().apply(initializer).build()

/**
 * The publisher, subscriber and forwarding variants all return the same MessagingComponent type,
 * so their type parameters matter only inside their builders.
 */
fun <T> publisher(initializer: PublisherBuilder<T>.() -> Unit): MessagingComponent =
    PublisherBuilder<T>().apply(initializer).build()

fun <T> subscriber(initializer: SubscriberBuilder<T>.() -> Unit): MessagingComponent =
    SubscriberBuilder<T>().apply(initializer).build()

fun <In, Out> forwardingSubscriber(initializer: ForwardingSubscriberBuilder<In, Out>.() -> Unit): MessagingComponent =
    ForwardingSubscriberBuilder<In, Out>().apply(initializer).build()
