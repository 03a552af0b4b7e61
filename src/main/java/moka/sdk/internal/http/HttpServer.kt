/*
 * Builds, without starting, an embedded Netty server that checks Basic credentials against one
 * username and password, negotiates JSON and adds default headers, then hands the application to
 * the caller's configure block.
 */
package moka.sdk.internal.http

import io.ktor.application.Application
import io.ktor.application.install
import io.ktor.auth.Authentication
import io.ktor.auth.UserIdPrincipal
import io.ktor.auth.basic
import io.ktor.features.ContentNegotiation
import io.ktor.features.DefaultHeaders
import io.ktor.serialization.json
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty

internal fun httpServer(
    port: Int,
    username: String,
    password: String,
    configure: Application.() -> Unit
): ApplicationEngine {
    return embeddedServer(Netty, port) {
        install(Authentication) {
            basic {
                validate {
                    // A principal comes back only when both the name and password match; any other
                    // name or a wrong password gives null, meaning failed authentication.
                    when (it.name) {
                        username -> if (it.password == password) {
                            UserIdPrincipal(it.name)
                        } else {
                            null
                        }

                        else -> null
                    }
                }
            }
        }

        install(ContentNegotiation) {
            json()
        }

        install(DefaultHeaders)

        // Runs last, so the caller's routes see every feature installed above.
        configure()
    }
}
