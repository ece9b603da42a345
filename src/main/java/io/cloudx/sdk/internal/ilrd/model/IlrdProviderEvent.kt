package io.cloudx.sdk.internal.ilrd.model

import io.cloudx.sdk.internal.AdType

/**
 * One impression-level revenue event as a provider (such as AppLovin MAX) reports it. Every field
 * but [timestamp] and [platform] may be missing from the provider's message.
 *
 * @property timestamp When the SDK received the event, epoch milliseconds.
 * @property platform The provider's [io.cloudx.sdk.internal.ilrd.provider.IlrdProvider.Platform] name.
 * @property revenue Revenue of the impression.
 * @property precision How exact [revenue] is, as the provider states it.
 * @property adUnitId The provider's ad unit id.
 * @property thirdPartyAdPlacementId The network's placement id.
 * @property adFormat The ad format, null when the provider's format is unknown.
 * @property userSegment The provider's user segment.
 * @property id The provider's id of the event.
 */
data class IlrdProviderEvent(
    val timestamp: Long,
    val platform: String,
    val revenue: Double?,
    val precision: String?,
    val countryCode: String?,
    val networkName: String?,
    val adUnitId: String?,
    val thirdPartyAdPlacementId: String?,
    val adFormat: AdType?,
    val creativeId: String?,
    val networkPlacement: String?,
    val userSegment: String?,
    val id: String?,
)
