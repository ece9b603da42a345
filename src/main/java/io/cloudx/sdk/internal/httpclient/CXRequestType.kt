package io.cloudx.sdk.internal.httpclient

/**
 * Identifies the type of CloudX network request.
 *
 * Used as a request tag for metrics classification.
 */
internal enum class CXRequestType { CONFIG, GEO, BID }
