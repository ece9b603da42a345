/*
 * Subscribes to the AppLovin communicator's "max_revenue_events" topic and republishes each
 * message bundle as an IlrdProviderEvent on a shared flow. subscribe registers at most one
 * callback and keeps it in _callback, so repeated calls do not register it again. unsubscribe
 * removes that callback and clears the field. Both first load the AppLovin classes by name, so a
 * missing SDK gives a CXResult.Failure instead of a crash. Each message is emitted from a
 * coroutine launched on the given scope.
 */
package io.cloudx.sdk.internal.ilrd.provider

import android.content.Context
import android.os.Bundle
import com.applovin.communicator.AppLovinCommunicator
import com.applovin.communicator.AppLovinCommunicatorMessage
import com.applovin.communicator.AppLovinCommunicatorSubscriber
import com.applovin.sdk.AppLovinSdk
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ilrd.model.IlrdProviderEvent
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.toCloudXError
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.Unit

/**
 * AppLovin revenue subscription module.
 */
class ApplovinIlrd(
  private val context: Context,
  accountName: String,
  private val scope: CoroutineScope = ThreadUtils.createIOScope("ApplovinIlrd")
) : IlrdProvider {

  override val platform: IlrdProvider.Platform = IlrdProvider.Platform.AppLovin

  /**
   * This flow has no replay and no buffer, so an event emitted while nothing collects is dropped,
   * and emit waits for the collectors that are present.
   */
  internal val _events = MutableSharedFlow<IlrdProviderEvent>()
  override val events by lazy {
    _events.asSharedFlow()
  }

  // camelCase boundaries and whitespace become underscores, then lowercased
  val accountNameAsSnakeCase by lazy {
    // Only a lowercase letter followed by an uppercase one is split, so "MyAccount Name" becomes
    // "My_Account_Name" and then "my_account_name", while "ABCd" only becomes "abcd".
    accountName.replace("([a-z])([A-Z])".toRegex(), "$1_$2").replace("\\s+".toRegex(), "_")
      .lowercase(Locale.ROOT)
  }

  /**
   * AppLovin communicator; the context-free getter is used from SDK 13.2 onward.
   */
  private val communicator: AppLovinCommunicator by lazy {
    // 13.2.0 and later builds use the getter without a context, and older builds use the
    // deprecated overload.
    if (AppLovinSdk.VERSION_CODE >= SDK_VERSION_13_2) {
      AppLovinCommunicator.getInstance()
    } else {
      @Suppress("deprecation")
      AppLovinCommunicator.getInstance(context)
    }
  }
  private var _callback: AppLovinCommunicatorSubscriber? = null

  override fun subscribe(): CXResult<Unit> {
    // The class checks and the lazy communicator lookup run inside runCatching, so a
    // ClassNotFoundException or a lookup error returns early as a Failure.
    val communicator = runCatching {
      verifyClassesAvailable()
      this.communicator
    }.getOrElse { error ->
      return CXResult.Failure(error.toCloudXError())
    }
    // A non-null _callback means a subscription is already registered, and then success is
    // returned without subscribing again.
    if (_callback == null) {
      val callback = createCallback()
      _callback = callback
      communicator.subscribe(callback, MAX_REVENUE_EVENTS)
    }
    return Unit.toSuccess()
  }

  override fun unsubscribe(): CXResult<Unit> {
    return runCatching {
      verifyClassesAvailable()
      _callback?.let {
        communicator.unsubscribe(it, MAX_REVENUE_EVENTS)
      }
      // The field is cleared even when no callback was set, so a later subscribe registers a fresh
      // one.
      _callback = null
    }.map {
      Unit.toSuccess()
    }.getOrElse { error ->
      CXResult.Failure(error.toCloudXError())
    }
  }


  /**
   * Class.forName throws if any of these classes cannot be loaded, and callers turn that into a
   * Failure.
   */
  private fun verifyClassesAvailable() {
    Class.forName("com.applovin.sdk.AppLovinSdk")
    Class.forName("com.applovin.communicator.AppLovinCommunicator")
    Class.forName("com.applovin.communicator.AppLovinCommunicatorMessage")
    Class.forName("com.applovin.communicator.AppLovinCommunicatorSubscriber")
  }

  private fun createCallback() = object : AppLovinCommunicatorSubscriber {

    /**
     * The third-party publisher identifier.
     */
    override fun getCommunicatorId() = accountNameAsSnakeCase

    /**
     * The `AppLovinCommunicatorMessage` containing third-party revenue event data.
     */
    override fun onMessageReceived(message: AppLovinCommunicatorMessage) {
      // Once the scope is cancelled, incoming messages are ignored. Launching a coroutine per
      // message keeps the suspending emit off the AppLovin caller's thread.
      if (!scope.isActive) return
      scope.launch {
        _events.emit(createModel(message.messageData))
      }
    }
  }

  companion object {
    private val logger = CXLogger.forComponent("ApplovinIlrd")
    private const val SDK_VERSION_13_2 = 13020000 // 13.02.00 version
    private const val MAX_REVENUE_EVENTS = "max_revenue_events"

    /**
     * The match ignores case, so "inter" maps to Interstitial. An unknown value such as "NATIVE"
     * logs a warning and yields a null adFormat.
     */
    private fun String.toAdType(): AdType? =
      when (uppercase(Locale.ROOT)) {
        "BANNER" -> AdType.Banner.Standard
        "INTER" -> AdType.Interstitial
        "REWARDED" -> AdType.Rewarded
        "MREC" -> AdType.Banner.MREC
        else -> null.also {
          logger.w("Unknown AppLovin ad format: $this")
        }
      }
  }

  /**
   * The timestamp is when the bundle is converted, not a value from AppLovin. revenue is null only
   * when the key is absent, and getString gives null for any missing key.
   */
  internal fun createModel(data: Bundle) = IlrdProviderEvent(
    timestamp = System.currentTimeMillis(),
    platform = platform.name,
    revenue = if (data.containsKey("revenue")) data.getDouble("revenue") else null,
    precision = data.getString("precision"),
    countryCode = data.getString("country_code"),
    networkName = data.getString("network_name"),
    adUnitId = data.getString("max_ad_unit_id"),
    thirdPartyAdPlacementId = data.getString("third_party_ad_placement_id"),
    adFormat = data.getString("ad_format")?.toAdType(),
    creativeId = data.getString("creative_id"),
    networkPlacement = data.getString("network_placement"),
    userSegment = data.getString("user_segment"),
    id = data.getString("id")
  )
}
