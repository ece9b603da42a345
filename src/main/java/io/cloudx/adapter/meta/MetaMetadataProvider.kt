/*
 * Holds the adapter version and the wrapped Meta SDK version as constants.
 */
package io.cloudx.adapter.meta

const val MetaSdkVersion = "6.20.0"
const val AdapterVersion = "3.0.0"
