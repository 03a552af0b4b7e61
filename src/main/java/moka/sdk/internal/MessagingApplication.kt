package moka.sdk.internal

import mu.KotlinLogging

/**
 * File-level logger, named after this file by KotlinLogging.
 */
private val logger = KotlinLogging.logger {}
