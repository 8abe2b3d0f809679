// Stand-in for moonani.com's PokeList (not reachable here): a MockWebServer on 127.0.0.1 holding 100 %
// IV spawns. api.v2.php filters them by species and IV; index.php shows the server's local time
// ("Server Time: …", at the zone offset it holds); ajax.php answers the web page's DataTables request
// with HTML cells and end times in that local time. The API can be switched off to exercise the page.
package pro.jaltatia.pogodex.stubs

import java.net.InetAddress
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class MoonaniServer(private val zone: ZoneOffset = ZoneOffset.ofHours(7)) {
    private val server = MockWebServer()
    private val time = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    /** Spawns : number, name, latitude, longitude, endTime (s epoch), attack, defense, hp, iv, cp, level. */
    val spawns = CopyOnWriteArrayList<JSONObject>()
    @Volatile var apiUp = true
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    val url: HttpUrl get() = server.url("/")

    fun start(): MoonaniServer = apply {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    fun stop() = server.shutdown()

    private fun live() = spawns.filter { it.optLong("endTime") > Instant.now().epochSecond }

    private fun answer(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        requests += request.path!!
        return when (url.pathSegments.lastOrNull()) {
            "api.v2.php" -> if (!apiUp) MockResponse().setResponseCode(503) else {
                val mons = url.queryParameter("mons").orEmpty().split(',').mapNotNull { it.toIntOrNull() }.toSet()
                val ivMin = url.queryParameter("ivMin")?.toDoubleOrNull() ?: 0.0
                val rows = live().filter { (mons.isEmpty() || it.optInt("number") in mons) && it.optDouble("iv", 0.0) >= ivMin }
                ok(JSONObject().put("pokemons", JSONArray(rows)).toString())
            }
            "index.php" -> ok("<html><body><div>Server Time: ${Instant.now().atOffset(zone).format(time)}</div></body></html>")
            "ajax.php" -> {
                val length = request.body.readUtf8().split('&').firstOrNull { it.startsWith("length=") }
                    ?.substringAfter('=')?.toIntOrNull() ?: 10
                val rows = live().sortedByDescending { it.optDouble("level") }.take(length).map { s ->
                    JSONObject()
                        .put("Number", "<b>${s.optInt("number")}</b>")
                        .put("Name", "<img src=\"x.png\"> ${s.optString("name")}")
                        .put("Coords", "<a href=\"#\">${s.optDouble("latitude")}, ${s.optDouble("longitude")}</a>")
                        .put("Attack", "${s.optInt("attack")}").put("Defense", "${s.optInt("defense")}")
                        .put("HP", "${s.optInt("hp")}").put("IV", "${s.optDouble("iv")}%")
                        .put("CP", "${s.optInt("cp")}").put("Level", "${s.optDouble("level")}")
                        .put("End Time", Instant.ofEpochSecond(s.optLong("endTime")).atOffset(zone).format(time))
                }
                ok(JSONObject().put("draw", 1).put("data", JSONArray(rows)).toString())
            }
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun ok(body: String) = MockResponse().setResponseCode(200).setBody(body)
}
