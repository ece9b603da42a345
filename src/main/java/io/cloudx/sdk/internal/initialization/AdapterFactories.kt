/*
 * Groups, keyed by ad network, the adapter initializers, the bid request extras providers and the
 * banner, interstitial and rewarded factories, plus one renderer factory set shared by all
 * networks.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.adapter.CloudXAdViewAdapterFactory
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterFactory
import io.cloudx.sdk.adapter.CloudXRewardedAdapterFactory
import io.cloudx.sdk.internal.AdNetwork

class AdapterFactories(
  val initializers: Map<AdNetwork, CloudXAdapterInitializer>,
  val bidRequestExtrasProviders: Map<AdNetwork, CloudXAdapterBidRequestExtrasProvider>,
  val banners: Map<AdNetwork, CloudXAdViewAdapterFactory>,
  val interstitials: Map<AdNetwork, CloudXInterstitialAdapterFactory>,
  val rewardedAds: Map<AdNetwork, CloudXRewardedAdapterFactory>,
  val renderer: CloudXRendererFactorySet,
)
