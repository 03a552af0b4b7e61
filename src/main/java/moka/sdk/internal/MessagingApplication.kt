/*
 * Runs a set of messaging components alongside an authenticated HTTP server that reports
 * subscriber topics. start() brings up the HTTP server, then runs every component's start()
 * concurrently in its own coroutine; shutdown() stops the components one at a time and then stops
 * the HTTP server.
 */
package moka.sdk.internal

import io.ktor.application.call
import io.ktor.auth.authenticate
import io.ktor.response.respond
import io.ktor.routing.get
import io.ktor.routing.routing
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import moka.sdk.api.MessagingComponent
import moka.sdk.internal.http.httpServer
import mu.KotlinLogging

private val logger = KotlinLogging.logger {}

internal class MessagingApplication(
    override val name: String,
    override val messagingComponents: Collection<MessagingComponent>,
    appPort: Int,
    username: String,
    password: String,
) : moka.sdk.api.MessagingApplication {

    /**
     * Lists the topics of this application's subscribers, which the operator reads to tell
     * publishers where each topic is subscribed.
     */
    private val httpServer = httpServer(appPort, username, password) {
        routing {
            authenticate {
                get("/topics") {
                    // Only Subscriber components contribute, one entry per subscriber, so two
                    // subscribers on the same topic list it twice.
                    call.respond(messagingComponents.filterIsInstance<Subscriber<*>>().map { it.subscribe.topic })
                }
            }
        }
    }

    /**
     * Blocks until every component has ended after shutdown.
     */
    override fun start() {
        logger.info { "starting $name" }
        httpServer.start()
        // runBlocking returns only after every launched child coroutine completes.
        runBlocking {
            messagingComponents.forEach { launch { it.start() } }
        }
        logger.info { "$name ended" }
    }

    override fun shutdown() {
        logger.info { "shutting down $name" }
        runBlocking {
            // Components shut down sequentially in collection order, each shutdown() finishing
            // before the next begins.
            messagingComponents.forEach { it.shutdown() }
        }
        httpServer.stop(1_000, 5_000)
    }
}
