/*
 * Declares the DSL marker that stops nested builder lambdas from implicitly reaching outer builder
 * receivers.
 */
package moka.sdk.api

@DslMarker
annotation class MokaDsl
