package moka.sdk.internal

import mu.KotlinLogging

/**
 * Shared by every class in this package, so log lines carry this file's logger name.
 */
internal val logger = KotlinLogging.logger {  }
