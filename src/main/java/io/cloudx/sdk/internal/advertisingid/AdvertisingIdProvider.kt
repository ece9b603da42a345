/*
 * Looks up the device advertising id through Google Play services on the IO dispatcher and caches
 * the result in memory. Callers get a provider through instance and call the suspending
 * getAdvertisingId. Any lookup failure other than cancellation is logged and produces the
 * anonymous id with limited tracking.
 */
package io.cloudx.sdk.internal.advertisingid

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.ContextSingleton
import io.cloudx.sdk.internal.util.withIOContext
import java.util.concurrent.CancellationException

internal class AdvertisingIdProvider(private val context: Context) {
    private val logger = CXLogger.forComponent("AdvertisingIdProvider")

    companion object {
        private val singleton: ContextSingleton<AdvertisingIdProvider> = ContextSingleton {
            AdvertisingIdProvider(it)
        }

        fun instance(context: Context): AdvertisingIdProvider = singleton.get(context)

        const val ANONYMOUS_ADVERTISING_ID = "00000000-0000-0000-0000-000000000000"
    }

    @Volatile
    private var cachedAdvertisingIdData: AdvertisingIdData? = null

    suspend fun getAdvertisingId(): AdvertisingIdData {
        // Until the first lookup finishes, concurrent callers each run their own query, and the
        // last one stored wins.
        cachedAdvertisingIdData?.let { return it }

        return withIOContext {
            val info: AdvertisingIdClient.Info? = try {
                AdvertisingIdClient.getAdvertisingIdInfo(context)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logger.w("Failed to get advertising ID", e)
                null
            }

            // A failed lookup counts as limited tracking, so the anonymous id comes with LAT true.
            val limitAdTrackingEnabled = info?.isLimitAdTrackingEnabled ?: true

            // With limited ad tracking the real id is not exposed
            val advertisingId = info?.id?.let { id ->
                if (info.isLimitAdTrackingEnabled) null else id
            } ?: ANONYMOUS_ADVERTISING_ID

            AdvertisingIdData(advertisingId, limitAdTrackingEnabled)
        }.also {
            // The fallback result is cached too, so a failed lookup is never retried.
            cachedAdvertisingIdData = it
            // For test device registration
            logger.i("Device IFA for test whitelisting: ${it.advertisingId} (LAT: ${it.isLimitAdTrackingEnabled})")
        }
    }
}
