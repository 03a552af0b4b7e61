/*
 * Resolves a topic to its hostnames by asking the operator service over HTTP and caching each
 * answer per topic in an asynchronous Caffeine cache. The resolve method reads the cache and
 * suspends on the pending load. The loader runs the blocking request with retries, and it turns
 * failed or empty answers into null.
 */
package moka.sdk.internal.rsocket

import com.github.benmanes.caffeine.cache.AsyncLoadingCache
import com.github.benmanes.caffeine.cache.Caffeine
import com.github.michaelbull.retry.policy.binaryExponentialBackoff
import com.github.michaelbull.retry.policy.limitAttempts
import com.github.michaelbull.retry.policy.plus
import com.github.michaelbull.retry.retry
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.url
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.future.await
import kotlinx.coroutines.runBlocking
import moka.sdk.internal.Env

internal class HostnameResolverImpl(
    private val httpClient: HttpClient,
) : HostnameResolver {
    /**
     * Holds up to 1024 topics; reading an entry older than five minutes reloads it in the
     * background, and the old set is served meanwhile.
     */
    private val asyncLoadingCache: AsyncLoadingCache<String, Set<String>> = Caffeine.newBuilder()
        .maximumSize(1024)
        .refreshAfterWrite(Duration.ofMinutes(5))
        .buildAsync { topic ->
            runCatching {
                runBlocking(Dispatchers.IO) {
                    // Allows five attempts at most, with exponential backoff between 100 ms and 5
                    // s.
                    retry(limitAttempts(5) + binaryExponentialBackoff(100L..5_000L)) {
                        httpClient.get<Set<String>> {
                            url {
                                host = Env.operatorName
                                port = Env.appPort
                                path("topic", topic, "hostnames")
                            }
                        }
                    }.takeIf { it.isNotEmpty() }
                }
            }.getOrNull()
        }

    override fun close() {
        httpClient.close()
    }

    /**
     * Returns an empty set if the lookup throws.
     */
    override suspend fun resolve(topic: String): Set<String> = runCatching { asyncLoadingCache[topic].await() }.getOrDefault(emptySet())
}
