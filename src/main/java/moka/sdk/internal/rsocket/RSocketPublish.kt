package moka.sdk.internal.rsocket

import mu.KotlinLogging

/**
 * Logger for this file.
 */
private val logger = KotlinLogging.logger {  }
