/*
 * Builds a Ktor client on the OkHttp engine that signs requests with the given Basic credentials
 * and reads and writes JSON bodies through kotlinx.serialization.
 */
package moka.sdk.internal.http

import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.features.auth.Auth
import io.ktor.client.features.auth.providers.basic
import io.ktor.client.features.json.JsonFeature
import io.ktor.client.features.json.serializer.KotlinxSerializer

internal fun httpClient(username: String, password: String) = io.ktor.client.HttpClient(OkHttp) {
    install(Auth) {
        basic {
            this.username = username
            this.password = password

            // Attaches credentials to the first request instead of waiting for a 401 challenge.
            sendWithoutRequest = true
        }
    }

    install(JsonFeature) {
        serializer = KotlinxSerializer()
    }
}
