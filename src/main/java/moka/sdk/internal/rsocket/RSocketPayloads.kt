/*
 * Builds and reads RSocket payloads. Message payloads carry the serialized bytes as data and the
 * topic as routing metadata. The setup payload carries only bearer auth metadata, and the
 * receiving side checks that metadata against the expected token.
 */
package moka.sdk.internal.rsocket

import io.netty.buffer.ByteBufAllocator
import io.netty.buffer.Unpooled
import io.rsocket.ConnectionSetupPayload
import io.rsocket.Payload
import io.rsocket.metadata.AuthMetadataCodec
import io.rsocket.metadata.RoutingMetadata
import io.rsocket.metadata.TaggingMetadataCodec
import io.rsocket.metadata.WellKnownAuthType
import io.rsocket.util.ByteBufPayload

internal object RSocketPayloads {
    fun createPayload(byteArray: ByteArray, topic: String): Payload {
        return ByteBufPayload.create(
            Unpooled.wrappedBuffer(byteArray),
            Metadata.createRoutingMetadata(topic).content
        )
    }

    fun createSetupPayload(token: String): Payload {
        return AuthMetadataCodec.encodeBearerMetadata(ByteBufAllocator.DEFAULT, token.toCharArray()).let {
            ByteBufPayload.create(
                Unpooled.EMPTY_BUFFER,
                it
            )
        }
    }

    /**
     * Reads the metadata in sequence from one buffer: the auth type must be well known, then it
     * must be bearer, then the token must match. Any failure throws IllegalStateException.
     */
    fun ConnectionSetupPayload.check(token: String) {
        val authMetadata = Unpooled.wrappedBuffer(metadata)
        check(AuthMetadataCodec.isWellKnownAuthType(authMetadata)) { "unrecognized metadata" }

        AuthMetadataCodec.readWellKnownAuthType(authMetadata).let {
            check(it == WellKnownAuthType.BEARER) { "unexpected auth type $it" }
        }

        AuthMetadataCodec.readBearerTokenAsCharArray(authMetadata).let {
            String(it) == token || error("received invalid token")
        }
    }

    object Metadata {
        fun createRoutingMetadata(topic: String): RoutingMetadata {
            // A single routing tag is length-limited, so long topics are split across several tags
            return TaggingMetadataCodec.createRoutingMetadata(
                ByteBufAllocator.DEFAULT,
                topic.chunked(255)
            )
        }

        /**
         * Joins the routing tags in order, undoing the 255-character split: a 300-character topic
         * travels as tags of 255 and 45 characters and comes back whole.
         */
        fun Payload.decodeRoutingMetadata(): String {
            return RoutingMetadata(Unpooled.wrappedBuffer(metadata)).joinToString("")
        }
    }

    fun Payload.copy(): Payload {
        return ByteBufPayload.create(this)
    }
}
