/*
 * Defines a private key constant for the Mintegral bid token extra.
 */
package io.cloudx.adapter.mintegral

private const val EXTRA_BID_TOKEN = "bid_token"
