/*
 * Bundles the SDK configuration with its trackers, telemetry, the three ad manager factories and
 * the privacy forwarder into one read-only value, so they can be handed around together.
 */
package io.cloudx.sdk.internal

import io.cloudx.sdk.internal.ads.banner.BannerManagerFactory
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.InterstitialManagerFactory
import io.cloudx.sdk.internal.ads.fullscreen.rewarded.RewardedManagerFactory
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.ilrd.IlrdTracker
import io.cloudx.sdk.internal.privacy.AdapterPrivacyForwarder
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.tracker.EventTracker
import io.cloudx.sdk.internal.tracker.metrics.MetricsTracker

/**
 * As a data class, equality, hashCode and copy() work field by field. Only ilrdTracker is
 * nullable, so code reading it must handle its absence.
 */
internal data class CXSdkContext(
    val config: Config,
    val metricsTracker: MetricsTracker,
    val bannerManagerFactory: BannerManagerFactory,
    val interstitialManagerFactory: InterstitialManagerFactory,
    val rewardedManagerFactory: RewardedManagerFactory,
    val eventTracker: EventTracker,
    val eventTelemetryTracker: EventTelemetryTracker,
    val metricsTelemetryTracker: MetricsTelemetryTracker,
    val adapterPrivacyForwarder: AdapterPrivacyForwarder,
    val ilrdTracker: IlrdTracker?
)
