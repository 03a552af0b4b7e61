/*
 * Wires a greeter that publishes, a shouter that forwards and a printer that consumes into one
 * messaging application and starts it, with the publish interval read from config.
 */
package moka.sdk.example

import java.time.Duration
import moka.sdk.api.FixedIntervalSchedule
import moka.sdk.api.InitialDelaySchedule
import moka.sdk.forwardingSubscriber
import moka.sdk.messagingApplication
import moka.sdk.publisher
import moka.sdk.subscriber

/**
 * Publishes the program's arguments to greetings, upper-cases them onto shouts and prints what
 * arrives there; -Dexample.interval-seconds=2 sets how often.
 */
fun main(args: Array<String>) {
    messagingApplication {
        // getLongOrNull gives null when the key is absent, so the interval falls back to 5
        // seconds.
        val interval = Duration.ofSeconds(config.getLongOrNull("example.interval-seconds") ?: 5)

        +publisher<String> {
            name = "greeter"
            publishTo = "greetings"
            // The first run comes 5 s after start; each later run comes one interval after the
            // previous one.
            schedule = InitialDelaySchedule(Duration.ofSeconds(5), FixedIntervalSchedule(interval))
            // Each run publishes every argument; with no arguments the iterable is empty.
            publish { args.asIterable() }
            serialize { it.toByteArray() }
        }

        +forwardingSubscriber<String, String> {
            name = "shouter"
            subscribeTo = "greetings"
            publishTo = "shouts"
            deserialize { String(it) }
            onMessage { listOf(it.uppercase()) }
            serialize { it.toByteArray() }
        }

        +subscriber<String> {
            name = "printer"
            subscribeTo = "shouts"
            deserialize { String(it) }
            onMessage { println(it) }
        }
    }.start()
}
