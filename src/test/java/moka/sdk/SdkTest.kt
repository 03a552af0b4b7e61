/*
 * Drives the messaging SDK end to end. The tests cover the duplicate-name check and config reads
 * when an application is built, the topics endpoint behind basic auth, and a message passing from
 * a publisher through a forwarding subscriber to a subscriber. They also cover rejection of a
 * wrong RSocket setup token and the arithmetic of the two schedules. The helpers printer and
 * shouter build the shared components. The pipeline test stands up a local HttpServer on
 * Env.appPort as the operator, answering localhost for every topic, so the components on this
 * machine reach each other.
 */
package moka.sdk

import com.github.michaelbull.retry.policy.constantDelay
import com.github.michaelbull.retry.policy.limitAttempts
import com.github.michaelbull.retry.policy.plus
import com.github.michaelbull.retry.retry
import com.sun.net.httpserver.HttpServer
import io.ktor.client.request.get
import io.rsocket.core.RSocketConnector
import io.rsocket.transport.netty.client.TcpClientTransport
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.time.Duration
import java.time.Instant
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import moka.sdk.api.FixedIntervalSchedule
import moka.sdk.api.InitialDelaySchedule
import moka.sdk.api.MessagingComponentBuilder
import moka.sdk.internal.Env
import moka.sdk.internal.http.httpClient
import moka.sdk.internal.rsocket.RSocketPayloads

class SdkTest {

    /**
     * The name is a parameter so one test can build two printers with the same name; the handler
     * defaults to doing nothing.
     */
    private fun printer(name: String, onMessage: suspend (String) -> Unit = {}) =
        subscriber<String> {
            this.name = name
            subscribeTo = "shouts"
            deserialize { String(it) }
            onMessage { onMessage(it) }
        }

    private fun shouter() = forwardingSubscriber<String, String> {
        name = "shouter"
        subscribeTo = "greetings"
        publishTo = "shouts"
        // check throws IllegalStateException on "bad", which gives the pipeline test a message
        // that fails to deserialize.
        deserialize { String(it).also { message -> check(message != "bad") } }
        // Returning null drops "skip"; any other message becomes one upper-cased message, so
        // "hello" is forwarded as "HELLO".
        onMessage { if (it == "skip") null else listOf(it.uppercase()) }
        serialize { it.toByteArray() }
    }

    @Test
    fun `an application needs unique component names and reads config`() {
        // Two components both named printer must make building the application throw.
        assertFailsWith<IllegalStateException> { messagingApplication { +printer("printer"); +printer("printer") } }
        messagingApplication {
            // This passes only if the test classpath config sets moka.test.interval-seconds to 3;
            // the missing key checks the null branch.
            assertEquals(3L, config.getLongOrNull("moka.test.interval-seconds"))
            assertNull(config.getStringOrNull("moka.test.missing"))
        }
    }

    @Test
    fun `an application serves its topics behind basic auth until it is shut down`() {
        val application = messagingApplication { +printer("printer"); +shouter() }
        // start keeps running until shutdown, so it gets its own thread and is joined later.
        val started = thread { application.start() }
        val url = "http://localhost:${Env.appPort}/topics"
        // Retries up to 50 times, 100 ms apart (about five seconds), while the server comes up.
        val topics = runBlocking {
            httpClient(Env.username, Env.password).use { client ->
                retry(limitAttempts(50) + constantDelay(100)) { client.get<List<String>>(url) }
            }
        }
        // shouts comes first, from printer, then greetings, from shouter; shouts appears once
        // although shouter also publishes to it.
        assertEquals(listOf("shouts", "greetings"), topics)
        // A request with no credentials must be refused with 401.
        assertEquals(401, (URL(url).openConnection() as HttpURLConnection).responseCode)

        application.shutdown()
        // The join waits at most ten seconds, and isAlive then shows whether start returned after
        // shutdown.
        started.join(10_000)
        assertFalse(started.isAlive)
    }

    @Test
    fun `messages go from a publisher through a forwarding subscriber to a subscriber`() {
        val received = Channel<String>(Channel.UNLIMITED)
        // Counts publish calls so that only the first one throws.
        var emissions = 0
        val application = messagingApplication {
            +publisher<String> {
                name = "greeter"
                publishTo = "greetings"
                // Runs every 200 ms; after the failing first run each run sends "bad", "skip" and
                // "hello", so only "HELLO" reaches the printer.
                schedule = FixedIntervalSchedule(Duration.ofMillis(200))
                // A failed emission must not stop later ones, nor a message that fails to
                // deserialize or that the forwarding handler drops.
                publish { if (emissions++ == 0) error("first emission fails") else listOf("bad", "skip", "hello") }
                serialize { it.toByteArray() }
            }
            +shouter()
            +printer("printer") { received.send(it) }
        }
        // The operator's answer for every topic: the subscribers run on this machine.
        val operator = HttpServer.create(InetSocketAddress(Env.appPort), 0).apply {
            // Any path under /topic/ gets the JSON list ["localhost"].
            createContext("/topic/") { exchange ->
                val body = """["localhost"]""".toByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json")
                // The length has to be sent before the body; closing the body stream in use
                // completes the exchange.
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        try {
            runBlocking {
                // Each component's start runs in its own coroutine, so the test can shut the
                // components down itself and wait for them.
                val components = application.messagingComponents.map { launch(Dispatchers.Default) { it.start() } }
                // Waits up to 30 seconds for the first message to reach the printer.
                assertEquals("HELLO", withTimeout(30_000) { received.receive() })
                application.messagingComponents.forEach { it.shutdown() }
                // Returns only once every start call has finished after shutdown.
                components.joinAll()
            }
        } finally {
            // Stops the stub operator at once, even when an assertion failed.
            operator.stop(0)
        }
    }

    @Test
    fun `the shared RSocket server closes a connection with a wrong token`() {
        // Read only so the shared server is up before the client connects.
        MessagingComponentBuilder.sharedRSocketServer
        val rSocket = RSocketConnector.create()
            .setupPayload(RSocketPayloads.createSetupPayload("wrong"))
            .connect(TcpClientTransport.create("localhost", Env.messagingPort))
            .block()!!
        // Blocking past the timeout throws, so this returns only once the server has closed it.
        rSocket.onClose().block(Duration.ofSeconds(10))
        // isDisposed is true once the server has closed the connection.
        assertTrue(rSocket.isDisposed)
    }

    @Test
    fun `schedules count from the previous run and delay only the first`() {
        val noon = Instant.parse("2026-01-01T12:00:00Z")
        val fixed = FixedIntervalSchedule(Duration.ofSeconds(5))
        // With no previous run, the next time is now plus the interval: noon + 5 s.
        assertEquals(noon.plusSeconds(5), fixed.nextExecutionTime(noon, null))
        // After a run 2 s ago, the next one is 5 s after that run: noon − 2 s + 5 s = noon + 3 s.
        assertEquals(noon.plusSeconds(3), fixed.nextExecutionTime(noon, noon.minusSeconds(2)))
        val delayed = InitialDelaySchedule(Duration.ofSeconds(10), fixed)
        // The initial delay applies only when there was no previous run (noon + 10 s); after a run
        // the inner fixed schedule decides, again noon + 3 s.
        assertEquals(noon.plusSeconds(10), delayed.nextExecutionTime(noon, null))
        assertEquals(noon.plusSeconds(3), delayed.nextExecutionTime(noon, noon.minusSeconds(2)))
    }
}
