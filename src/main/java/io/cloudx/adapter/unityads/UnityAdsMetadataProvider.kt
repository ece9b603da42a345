package io.cloudx.adapter.unityads

/**
 * Unity Ads meta-data
 */
const val UnityAdsSdkVersion = "4.17.0"
/**
 * Each adapter passes this as both version fields of its mediation info.
 */
const val AdapterVersion = "3.0.0"
