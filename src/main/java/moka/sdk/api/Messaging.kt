package moka.sdk.api
