// Stand-in for the CloudX server: a plain HTTP server on loopback (okhttp's MockWebServer) that answers the
// SDK's config, geo and auction requests from the data in stubs/cloudx-standin.json, and accepts the tracking,
// win/loss, telemetry, metrics, crash, log and ILRD posts, keeping every request for a run to read back. A run
// can take paths down ([failing]: answered 503, as in an outage).
package io.cloudx.standin

import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class CloudXStandInServer(dataFile: File = File("stubs/cloudx-standin.json")) : Closeable {

    /** One request as the server received it. */
    data class Received(val method: String, val path: String, val headers: Map<String, String>, val body: String)

    private val data = JSONObject(dataFile.readText())
    private val server = MockWebServer()
    val received = CopyOnWriteArrayList<Received>()

    /** Paths answered 503 while they are in this set. */
    val failing: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** The server's root URL, without a trailing slash; the config's endpoint URLs point under it. */
    lateinit var baseUrl: String
        private set

    val configUrl: String get() = "$baseUrl/config"

    fun start(): CloudXStandInServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
        }
        server.start(InetAddress.getLoopbackAddress(), 0)
        baseUrl = server.url("/").toString().trimEnd('/')
        return this
    }

    /** The requests received at [path] (the path without its query). */
    fun received(path: String): List<Received> = received.filter { it.path == path }

    override fun close() = server.shutdown()

    private fun answer(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath ?: "/"
        val body = request.body.readUtf8()
        received += Received(request.method ?: "", path, request.headers.associate { it.first.lowercase() to it.second }, body)
        return when (path) {
            in failing -> MockResponse().setResponseCode(503)
            "/config" -> config(request.getHeader("Authorization")?.removePrefix("Bearer ")?.trim())
            "/geo" -> MockResponse().apply {
                val geo = data.getJSONObject("geoHeaders")
                geo.keys().forEach { addHeader(it, geo.getString(it)) }
            }
            "/auction" -> auction(JSONObject(body))
            else -> MockResponse().setBody("{}")
        }
    }

    private fun config(appKey: String?): MockResponse {
        val apps = data.getJSONObject("apps")
        return when {
            appKey != null && apps.has(appKey) ->
                MockResponse().setBody(apps.getJSONObject(appKey).toString().replace("{base}", baseUrl))
            appKey != null && data.getJSONArray("disabledAppKeys").toList().contains(appKey) ->
                MockResponse().setResponseCode(204).addHeader("X-CloudX-Status", "ADS_DISABLED")
            else -> MockResponse().setResponseCode(401).setBody("{\"error\":\"unknown app key\"}")
        }
    }

    /**
     * A bid for each entry the data gives the requested ad unit (imp.tagid), ranked in their order;
     * an ad unit with none gets a no-bid answer.
     */
    private fun auction(bidRequest: JSONObject): MockResponse {
        val imp = bidRequest.getJSONArray("imp").getJSONObject(0)
        val adUnitId = imp.getString("tagid")
        val entries = data.getJSONObject("bids").optJSONArray(adUnitId)
            ?: return MockResponse().setBody(JSONObject().put("id", bidRequest.getString("id")).put("nbr", 2).toString())
        val seatBids = JSONArray()
        for (i in 0 until entries.length()) {
            val entry = entries.getJSONObject(i)
            val cloudx = JSONObject().put("rank", i + 1)
            entry.optString("creative_type").takeIf { it.isNotEmpty() }?.let { cloudx.put("creative_type", it) }
            entry.optJSONObject("adapter_extras")?.let { cloudx.put("adapter_extras", it) }
            val bid = JSONObject()
                .put("id", "$adUnitId-bid-${i + 1}")
                .put("impid", imp.optString("id", "1"))
                .put("price", entry.getDouble("price"))
                .put("adm", entry.getString("adm"))
                .put("crid", "$adUnitId-creative-${i + 1}")
                .put("ext", JSONObject().put("cloudx", cloudx))
            seatBids.put(JSONObject().put("seat", entry.getString("seat")).put("bid", JSONArray().put(bid)))
        }
        return MockResponse().setBody(JSONObject().put("id", bidRequest.getString("id")).put("seatbid", seatBids).toString())
    }

    private fun JSONArray.toList(): List<Any> = List(length()) { get(it) }
}
