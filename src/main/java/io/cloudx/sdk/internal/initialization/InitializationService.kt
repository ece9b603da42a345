/*
 * Builds the SDK's runtime context in one suspend pass for a given app key. It fetches the server
 * config, resolves geo and privacy data, and then creates trackers, telemetry, crash reporting,
 * remote logging and partner adapters in a fixed order, where each later object takes earlier ones
 * as constructor arguments. The pass can stop early at two points: a failed config fetch or a
 * failed adapter resolution, each returned as a CXResult failure. Otherwise it ends with a
 * CXSdkContext that holds the ad manager factories and trackers. Several steps write process-wide
 * state (logger handlers, LocationSharingState, the metrics collector singletons), so repeated
 * calls touch the same shared objects.
 */
package io.cloudx.sdk.internal.initialization

import android.content.Context
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogLevel
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdkContext
import io.cloudx.sdk.internal.LogcatHandler
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.banner.BannerManagerFactory
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.InterstitialManagerFactory
import io.cloudx.sdk.internal.ads.fullscreen.rewarded.RewardedManagerFactory
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdProvider
import io.cloudx.sdk.internal.appinfo.AppInfoProvider
import io.cloudx.sdk.internal.bid.BidRequestProvider
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.ConfigApi
import io.cloudx.sdk.internal.config.createConfigRequest
import io.cloudx.sdk.internal.deviceinfo.DeviceInfoProvider
import io.cloudx.sdk.internal.geo.GeoApi
import io.cloudx.sdk.internal.geo.GeoService
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.ilrd.IlrdService
import io.cloudx.sdk.internal.ilrd.IlrdTracker
import io.cloudx.sdk.internal.ilrd.IlrdTrackerApiImpl
import io.cloudx.sdk.internal.ilrd.provider.ApplovinIlrd
import io.cloudx.sdk.internal.ilrd.provider.IlrdProvider
import io.cloudx.sdk.internal.privacy.AdapterPrivacyForwarder
import io.cloudx.sdk.internal.privacy.LocationSharingState
import io.cloudx.sdk.internal.privacy.PrivacyService
import io.cloudx.sdk.internal.remotelog.RemoteLogHandler
import io.cloudx.sdk.internal.store.CXPendingEventStore
import io.cloudx.sdk.internal.telemetry.CrashTelemetryApi
import io.cloudx.sdk.internal.telemetry.CrashTelemetryTracker
import io.cloudx.sdk.internal.telemetry.EventTelemetryApi
import io.cloudx.sdk.internal.telemetry.EventTelemetryEndpoints
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryApi
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.PendingTelemetryEvent
import io.cloudx.sdk.internal.telemetry.RemoteLogTelemetryApi
import io.cloudx.sdk.internal.telemetry.RemoteLogTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsCollector
import io.cloudx.sdk.internal.telemetry.TelemetrySdkContext
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.tracker.EventTracker
import io.cloudx.sdk.internal.tracker.EventTrackerApi
import io.cloudx.sdk.internal.tracker.PayloadBuilder
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import io.cloudx.sdk.internal.tracker.TrackingFieldResolver
import io.cloudx.sdk.internal.tracker.bulk.EventAM
import io.cloudx.sdk.internal.tracker.bulk.EventTrackerBulkApi
import io.cloudx.sdk.internal.tracker.crash.CrashReportingService
import io.cloudx.sdk.internal.tracker.crash.CrashTracker
import io.cloudx.sdk.internal.tracker.metrics.MetricsCollector
import io.cloudx.sdk.internal.tracker.metrics.MetricsTracker
import io.cloudx.sdk.internal.tracker.winloss.WinLossTracker
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import java.io.File

/**
 * Holds only the adapter initializer and a logger. Every other object is built fresh inside each
 * initialize call and is returned through the CXSdkContext rather than stored on this instance.
 */
internal class InitializationService(
    private val adapterService: AdapterInitializerService = AdapterInitializerService(),
) {
    private val logger = CXLogger.forComponent("InitializationService")

    suspend fun initialize(
        context: Context,
        appKey: String,
        pluginVersion: String? = null,
    ): CXResult<CXSdkContext> {
        // Only the application context is passed on, so the long-lived trackers, stores and APIs
        // built below never hold an Activity or another short-lived context.
        val appContext = context.applicationContext
        return initialize(
            appContext = appContext,
            deviceInfoProvider = DeviceInfoProvider.instance(appContext),
            appInfoProvider = AppInfoProvider.instance(appContext),
            appKey = appKey,
            pluginVersion = pluginVersion,
        )
    }

    /**
     * Does the actual work with device and app info providers supplied as parameters. The public
     * overload resolves them from the application context before calling this one.
     */
    private suspend fun initialize(
        appContext: Context,
        deviceInfoProvider: DeviceInfoProvider,
        appInfoProvider: AppInfoProvider,
        appKey: String,
        pluginVersion: String? = null,
    ): CXResult<CXSdkContext> {
        // Resets the logger's handlers before this pass logs anything. The remote log handler is
        // added back further down only when the new config supplies both a remote log config and
        // an endpoint.
        CXLogger.resetHandlers()

        logger.i("Starting SDK initialization with appKey: $appKey")

        // Step 1: Fetch config
        val configResult = ConfigApi(appContext).fetchConfig(
            appKey,
            createConfigRequest(appContext, pluginVersion),
        )
        // A failed fetch is returned with its original error. SDK_DISABLED only gets an extra
        // warning here and still ends initialization as a failure.
        if (configResult is CXResult.Failure) {
            val error = configResult.error
            if (error.code == CloudXErrorCode.SDK_DISABLED) {
                logger.w("SDK disabled by server via traffic control (0%). No ads this session.")
            }
            return error.toFailure()
        }
        // The failure branch above has already returned, so only a successful fetch reaches this
        // unwrap.
        val config = configResult.requireSuccess()

        // Enable verbose logging if SDK config requests it
        if (config.deviceConfig.debug) {
            // Lowers the Logcat threshold for the whole process. Nothing in this method raises it
            // again when debug is off.
            LogcatHandler.setMinLevel(CloudXLogLevel.VERBOSE)
            logger.d("Debug logging enabled via deviceConfig")
        }

        // Determine test mode: debug override takes priority over server config
        val forceTestMode = CXDebugConfig.forceTestMode
        // The debug override wins whenever it is set. For example, forceTestMode false gives 0
        // even if the server sent test=1, and null falls back to the server value. The integer
        // goes to telemetry and bid requests, while the boolean form goes to adapters.
        val testMode = if (forceTestMode != null) (if (forceTestMode) 1 else 0) else config.deviceConfig.test
        // Any nonzero value counts as test mode, so a server value of 2 also gives true.
        val isTestMode = testMode != 0
        if (isTestMode) {
            val source = if (forceTestMode != null) "CXDebugConfig" else "deviceConfig"
            logger.d("Test mode enabled via $source (test=$testMode)")
        }

        // This affects all future bids that ask for precise geo
        logger.i("locationSharingEnabled applied: ${config.locationSharingEnabled} (precise geo in bid requests when privacy allows)")
        // Written to shared state before the geo, privacy and bid request objects are built, so
        // every later bid request reads the server's choice.
        LocationSharingState.isEnabled = config.locationSharingEnabled

        // Config geo header pairs become a source-to-target map. If two entries share a source
        // name, Kotlin's toMap keeps the later one.
        val geoService = GeoService(
            headerMapping = config.geoHeaders.map { it.source to it.target }.toMap(),
            geoApi = GeoApi(appContext, config.geoEndpointUrl),
        )

        //May take some time to finish depending on the network conditions
        val geoData = geoService.fetchAndProcessGeo()


        // Step 2: Privacy Service (with hashed geo data from geo service)
        val privacyService = PrivacyService(appContext, geoData)

        // Device info is read once here and reused for the tracking resolver and for telemetry, so
        // both report the same device type.
        val deviceInfo = deviceInfoProvider.getDeviceInfo()
        val deviceType = if (deviceInfo.isTablet) "tablet" else "phone"

        // Build TrackingFieldResolver
        val trackingFieldResolver = TrackingFieldResolver(
            sessionId = config.sessionId,
            sdkVersion = "3.0.0",
            pluginVersion = pluginVersion,
            deviceTypeValue = deviceType,
            deviceTypeRaw = if (deviceInfo.isTablet) 5 else 4,
            ifaValue = "",
            appPackageProvider = { appInfoProvider.effectivePackageName() },
            trackerFields = config.trackers,
            rawJson = config.rawJson,
            hashedGeoIp = geoData.hashedGeoIp,
            privacyService = privacyService,
        )

        // App info is needed only by the telemetry context. The tracking resolver instead reads
        // the package name lazily through its provider lambda.
        val appInfo = appInfoProvider.getAppInfo()

        // Fetch advertising ID
        val advertisingId: String = AdvertisingIdProvider.instance(appContext).getAdvertisingId().advertisingId


        // Telemetry: pending events persist to disk until delivered.
        // Build TelemetrySdkContext for telemetry tracker creation
        val telemetrySdkContext = TelemetrySdkContext.create(
            config = config,
            appInfo = appInfo,
            deviceInfo = deviceInfo,
            geoInfo = geoData,
            advertisingId = advertisingId,
            sdkVersion = "3.0.0",
            pluginVersion = pluginVersion,
            testModeValue = testMode,
        )

        // Telemetry events are stored as JSON lines under their own file name in filesDir, apart
        // from the tracking and win/loss stores, so each store parses only its own format.
        val telemetryEventTracker = EventTelemetryTracker(
            telemetrySdkContext,
            EventTelemetryEndpoints.create(config),
            EventTelemetryApi(appContext, appKey),
            CXPendingEventStore(
                File(appContext.filesDir, "cloudx_pending_telemetry_events.jsonl"),
                PendingTelemetryEvent::toJsonLine,
                { line: String -> PendingTelemetryEvent.fromJsonLine(line) },
            ),
        )

        // One SessionMetricsTracker is shared by the payload builder and the bid request provider,
        // so both read the same session counters.
        val sessionMetricsTracker = SessionMetricsTracker()
        val payloadBuilder = PayloadBuilder.create(
            appContext = appContext,
            accountId = config.accountId,
            appId = config.appId,
            configKey = appKey,
            sessionId = config.sessionId,
            sessionMetricsTracker = sessionMetricsTracker,
            trackingFieldResolver = trackingFieldResolver,
            geoData = geoData,
            privacyService = privacyService,
            pluginVersion = pluginVersion,
        )

        // Create single EventTrackerBulkApi and pass to both tracker and metrics
        val trackingEndpointUrl = config.trackingEndpointUrl + "/bulk"
        // Bulk posts go to the tracking endpoint with "/bulk" appended: an endpoint ending in
        // /events sends bulk posts to /events/bulk. EventTracker also receives the plain endpoint
        // for its single-event API. The metrics tracker reuses this same bulk API instance.
        val eventBulkApi = EventTrackerBulkApi(appContext, trackingEndpointUrl)

        // The tracking store turns each EventAM into one JSON line and parses it back with
        // EventAM.fromJsonLine when pending events are reloaded.
        val pendingTrackingStore = CXPendingEventStore(
            File(appContext.filesDir, "cloudx_pending_tracking.jsonl"),
            { event: EventAM -> event.toJsonLine() },
            { line: String -> EventAM.fromJsonLine(line) },
        )

        // Created before the crash service, the metrics tracker and the adapters, because each of
        // them takes this instance as a dependency.
        val eventTracker = EventTracker(
            accountId = config.accountId,
            trackingFieldResolver = trackingFieldResolver,
            payloadBuilder = payloadBuilder,
            eventTrackerApi = EventTrackerApi(appContext, config.trackingEndpointUrl),
            bulkApi = eventBulkApi,
            store = pendingTrackingStore,
        )

        // Retry any pending tracking events from a previous session
        eventTracker.retryPendingEvents()

        // Retry any pending telemetry events from a previous session
        telemetryEventTracker.retryPendingEvents()

        // Track SDK initialization
        eventTracker.trackSdkInit()
        // Init events for this session are issued only after both retry calls above have been
        // started for the earlier session's backlog.
        telemetryEventTracker.trackInit()

        // Register global SDK crash handler and send any pending crash from previous session
        val crashReportingService = CrashReportingService(
            crashTracker = CrashTracker.create(appContext, config.accountId, eventTracker, payloadBuilder),
            telemetryTracker = CrashTelemetryTracker.create(
                context = appContext,
                telemetrySdkContext = telemetrySdkContext,
                endpointUrl = config.sdkCrashEndpointUrl,
                api = CrashTelemetryApi(appContext, appKey),
            ),
        )
        // The crash tracker reuses the event tracker and payload builder, so it must be built
        // after them. The handler is registered first, and then any crash saved by an earlier
        // session is sent.
        crashReportingService.registerSdkCrashHandler()
        crashReportingService.sendPendingCrash()

        val metricsTracker = MetricsTracker(
            accountId = config.accountId,
            metricsConfig = config.metrics,
            payloadBuilder = payloadBuilder,
            bulkApi = eventBulkApi,
        )
        // Attaches this session's tracker to the shared MetricsCollector instance, so metrics
        // reported through that singleton reach the tracker built here.
        MetricsCollector.instance.attachTracker(metricsTracker)

        // Telemetry metrics tracker (independent from public metrics)
        val telemetryMetricsTracker = MetricsTelemetryTracker(
            telemetrySdkContext,
            config.sdkMetricsEndpointUrl,
            MetricsTelemetryApi(appContext, appKey),
            config.telemetryMetricsConfig,
        )
        // Telemetry metrics have their own endpoint and config and are attached to a separate
        // singleton, so they run independently of the public metrics above.
        TelemetryMetricsCollector.instance.attachTracker(telemetryMetricsTracker)

        // Initialize remote log handler
        val remoteLogUrl = config.sdkLogEndpointUrl
        // Both values must be non-null. If either is missing, no remote handler is added, and
        // logging keeps only the handlers left after the reset at the start of this pass.
        if (config.remoteLogConfig != null && remoteLogUrl != null) {
            val remoteLogTracker = RemoteLogTelemetryTracker(
                telemetrySdkContext,
                remoteLogUrl,
                RemoteLogTelemetryApi(appContext, appKey),
                config.remoteLogConfig.maxQueueSize,
                config.remoteLogConfig.sendIntervalSeconds,
            )
            CXLogger.addHandler(RemoteLogHandler(config.remoteLogConfig, remoteLogTracker))
        }

        // WIN/LOSS notification tracking (disk-backed, pending events are sent on init)
        val winLossTracker = WinLossTracker.create(
            appContext = appContext,
            appKey = appKey,
            endpointUrl = config.winLossEndpointUrl,
            eventFields = config.winLossNotificationPayloadConfig,
            trackingFieldResolver = trackingFieldResolver,
            store = CXPendingEventStore(
                File(appContext.filesDir, "cloudx_pending_winloss.jsonl"),
                { it },
                { it },
            ),
        )
        // Both converters of the win/loss store return their input unchanged, so each pending
        // event is kept as a raw string line. Events left by earlier sessions are flushed here,
        // once the tracker exists.
        winLossTracker.sendPendingEvents()

        // Delete the cloudx database and its side files
        appContext.getDatabasePath("cloudx").let { dbFile ->
            if (dbFile.exists()) {
                // Removal happens only when the main database file exists. The SQLite side files
                // are found by appending their suffixes to that path, and each delete result is
                // ignored.
                dbFile.delete()
                File(dbFile.path + "-shm").delete()
                File(dbFile.path + "-wal").delete()
                File(dbFile.path + "-journal").delete()
            }
        }

        // Forward privacy settings to all partner adapters
        val adapterPrivacyForwarder = AdapterPrivacyForwarder(appContext)
        // Listening starts and the current privacy settings are pushed before adapters are
        // initialized. On success the forwarder is handed to the CXSdkContext, and on adapter
        // failure it is stopped below.
        adapterPrivacyForwarder.startListening()
        adapterPrivacyForwarder.pushToAdapters()

        // Initialize partner adapters using AdapterInitializerService
        val adapterResult = adapterService.resolveAndInitialize(
            context = appContext,
            bidders = config.bidders,
            eventTracker = eventTracker,
            eventTelemetryTracker = telemetryEventTracker,
            metricsTracker = metricsTracker,
            metricsTelemetryTracker = telemetryMetricsTracker,
            testMode = isTestMode,
        )
        // On adapter failure, the privacy listener is stopped and the logger handlers are reset
        // before the adapter's failure is returned unchanged.
        if (adapterResult is CXResult.Failure) {
            adapterPrivacyForwarder.stopListening()
            CXLogger.resetHandlers()
            return adapterResult
        }
        // The resolved factories supply the bid request extras providers used below, and they are
        // passed into all three ad manager factories.
        val adapterFactories: AdapterFactories = adapterResult.requireSuccess()

        // Create ILRD tracker if endpoint configured
        val ilrdEndpointUrl = config.ilrdEndpointUrl
        // ILRD tracking exists only when the config has an endpoint URL. Otherwise null is stored
        // in the CXSdkContext.
        val ilrdTracker: IlrdTracker? = if (ilrdEndpointUrl != null) {
            logger.i("ILRD tracking enabled: $ilrdEndpointUrl")
            // AppLovin is the only provider registered in the ILRD service map below, built with
            // the config's account name.
            val applovinIlrd = ApplovinIlrd(
                context = appContext,
                accountName = config.accountName,
            )
            val ilrdService = IlrdService(
                providers = mapOf(
                    IlrdProvider.Platform.AppLovin to applovinIlrd,
                )
            )
            // Reads auction outcomes from the shared AdLoader.auctionResults, so it sees results
            // from every ad loader in the process.
            IlrdTracker(
                accountId = config.accountId,
                sessionId = config.sessionId,
                sdkVersion = "3.0.0",
                ilrdService = ilrdService,
                trackerApi = IlrdTrackerApiImpl(
                    configKey = appKey,
                    baseUrl = ilrdEndpointUrl,
                    httpClient = CloudXHttpClient.instance(appContext),
                ),
                auctionResults = AdLoader.auctionResults,
            )
        } else {
            null
        }

        // Create BidRequestProvider
        val bidAdSourceConfigs = adapterFactories.bidRequestExtrasProviders
        // Receives the integer test mode rather than the boolean given to the adapters, together
        // with the same session, geo and privacy objects used by tracking.
        val bidRequestProvider = BidRequestProvider(
            context = appContext,
            sessionMetricsTracker = sessionMetricsTracker,
            bidAdSourcesConfig = bidAdSourceConfigs,
            geoData = geoData,
            privacyService = privacyService,
            sessionId = config.sessionId,
            metricsTracker = metricsTracker,
            telemetryMetricsTracker = telemetryMetricsTracker,
            pluginVersion = pluginVersion,
            testMode = testMode,
        )

        // Create ad factories via factory method
        val (bannerManagerFactory, interstitialManagerFactory, rewardedManagerFactory) =
            createAdFactories(
                appContext = appContext,
                appKey = appKey,
                config = config,
                adapterFactories = adapterFactories,
                sessionMetricsTracker = sessionMetricsTracker,
                metricsTracker = metricsTracker,
                eventTracker = eventTracker,
                winLossTracker = winLossTracker,
                telemetryEventTracker = telemetryEventTracker,
                telemetryMetricsTracker = telemetryMetricsTracker,
                trackingFieldResolver = trackingFieldResolver,
                bidRequestProvider = bidRequestProvider,
            )

        // Build and return SDK context with all resolved components
        return CXSdkContext(
            config = config,
            metricsTracker = metricsTracker,
            bannerManagerFactory = bannerManagerFactory,
            interstitialManagerFactory = interstitialManagerFactory,
            rewardedManagerFactory = rewardedManagerFactory,
            eventTracker = eventTracker,
            eventTelemetryTracker = telemetryEventTracker,
            metricsTelemetryTracker = telemetryMetricsTracker,
            adapterPrivacyForwarder = adapterPrivacyForwarder,
            ilrdTracker = ilrdTracker,
        ).toSuccess()
    }

    /**
     * Creates ad factory managers from loaded configuration and adapter factories.
     */
    private fun createAdFactories(
        appContext: Context,
        appKey: String,
        config: Config,
        adapterFactories: AdapterFactories,
        sessionMetricsTracker: SessionMetricsTracker,
        metricsTracker: MetricsTracker,
        eventTracker: EventTracker,
        winLossTracker: WinLossTracker,
        telemetryEventTracker: EventTelemetryTracker,
        telemetryMetricsTracker: MetricsTelemetryTracker,
        trackingFieldResolver: TrackingFieldResolver,
        bidRequestProvider: BidRequestProvider,
    ): Triple<BannerManagerFactory, InterstitialManagerFactory, RewardedManagerFactory> {
        // Unlike the interstitial and rewarded factories, the banner factory takes no Context.
        // Otherwise all three receive the same shared trackers, resolver and bid request provider.
        val bannerManagerFactory = BannerManagerFactory(
            appKey = appKey,
            config = config,
            adapterFactories = adapterFactories,
            sessionMetricsTracker = sessionMetricsTracker,
            metricsTracker = metricsTracker,
            eventTracker = eventTracker,
            winLossTracker = winLossTracker,
            eventTelemetryTracker = telemetryEventTracker,
            metricsTelemetryTracker = telemetryMetricsTracker,
            trackingFieldResolver = trackingFieldResolver,
            bidRequestProvider = bidRequestProvider,
        )

        // Built from the same dependencies as the rewarded factory, so both full-screen formats
        // share one bid request provider and one set of trackers.
        val interstitialManagerFactory = InterstitialManagerFactory(
            context = appContext,
            appKey = appKey,
            config = config,
            adapterFactories = adapterFactories,
            sessionMetricsTracker = sessionMetricsTracker,
            metricsTracker = metricsTracker,
            eventTracker = eventTracker,
            winLossTracker = winLossTracker,
            eventTelemetryTracker = telemetryEventTracker,
            metricsTelemetryTracker = telemetryMetricsTracker,
            trackingFieldResolver = trackingFieldResolver,
            bidRequestProvider = bidRequestProvider,
        )

        // Every tracker passed in here is the same instance the caller also places in the
        // CXSdkContext.
        val rewardedManagerFactory = RewardedManagerFactory(
            context = appContext,
            appKey = appKey,
            config = config,
            adapterFactories = adapterFactories,
            sessionMetricsTracker = sessionMetricsTracker,
            metricsTracker = metricsTracker,
            eventTracker = eventTracker,
            winLossTracker = winLossTracker,
            eventTelemetryTracker = telemetryEventTracker,
            metricsTelemetryTracker = telemetryMetricsTracker,
            trackingFieldResolver = trackingFieldResolver,
            bidRequestProvider = bidRequestProvider,
        )

        // The caller destructures this Triple by position, and the three element types differ, so
        // any reordering fails to compile.
        return Triple(bannerManagerFactory, interstitialManagerFactory, rewardedManagerFactory)
    }
}
