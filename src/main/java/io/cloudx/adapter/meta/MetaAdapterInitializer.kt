package io.cloudx.adapter.meta

import com.facebook.ads.AdSettings

private var isInitialized = false

private fun getMediationServiceIdentifier(): String {
	// The version part matches the factories' adapterVersion.
	return "CLOUDX_3.0.0:6.20.0"
}

/**
 * One flag switches both settings together.
 */
private fun enableMetaAudienceNetworkTestMode(enable: Boolean) {
	// Set to true to enable test mode.
	AdSettings.setTestMode(enable)
	// Set to true to show an alert dialog if test mode enabled but there is no test ID.
	AdSettings.setDebugBuild(enable)
}
