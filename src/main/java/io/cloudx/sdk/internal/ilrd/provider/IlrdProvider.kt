/*
 * An ad revenue source: a platform tag, a shared flow of revenue events, and subscribe and
 * unsubscribe calls that report their outcome as a CXResult.
 */
package io.cloudx.sdk.internal.ilrd.provider

import io.cloudx.sdk.internal.ilrd.model.IlrdProviderEvent
import io.cloudx.sdk.internal.util.CXResult
import kotlin.Unit
import kotlinx.coroutines.flow.SharedFlow

interface IlrdProvider {

  enum class Platform {
    AppLovin,
  }

  val platform: Platform

  val events: SharedFlow<IlrdProviderEvent>

  fun subscribe(): CXResult<Unit>
  fun unsubscribe(): CXResult<Unit>
}
