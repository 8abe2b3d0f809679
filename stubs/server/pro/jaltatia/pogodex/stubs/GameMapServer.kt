// Plain stand-in for the game's map server (niantic-social-api.nianticlabs.com/graphql, not reachable
// here): a MockWebServer on 127.0.0.1 holding gyms, answering the app's realityChannelMapObjectsByS2Cells
// query with the gyms that lie in each requested S2 cell (cells computed with io.sgr's S2 library).
package pro.jaltatia.pogodex.stubs

import com.google.common.geometry.S2CellId
import com.google.common.geometry.S2LatLng
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class GameMapServer {
    private val server = MockWebServer()

    /** Arènes : id, lat, lng, team (MYSTIC, VALOR, INSTINCT), raid {hatchTime, endTime} (ISO) facultatif. */
    val gyms = CopyOnWriteArrayList<JSONObject>()
    /** Cellules demandées, dans l'ordre. */
    val cells: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    val url: HttpUrl get() = server.url("/")

    fun start(): GameMapServer = apply {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    fun stop() = server.shutdown()

    private fun answer(request: RecordedRequest): MockResponse {
        if (request.requestUrl!!.encodedPath != "/graphql") return MockResponse().setResponseCode(404)
        // Only variables.i is read from the body and the query text is ignored, so every request
        // gets the same reply shape; a GraphQL server instead runs the query it is sent and
        // returns only the fields that query selects.
        val input = JSONObject(request.body.readUtf8()).getJSONObject("variables").getJSONObject("i")
        val level = input.getInt("s2CellLevel")
        val sources = input.getJSONArray("sourcesByS2Cells")
        val groups = JSONArray()
        for (i in 0 until sources.length()) {
            val cell = sources.getJSONObject(i).getString("s2CellId")
            cells += cell
            val inCell = gyms.filter {
                S2CellId.fromLatLng(S2LatLng.fromDegrees(it.getDouble("lat"), it.getDouble("lng"))).parent(level)
                    .id().toULong().toString() == cell
            }.map { g ->
                JSONObject().put("id", g.getString("id")).put("pgoGym", JSONObject()
                    .put("location", JSONObject().put("latitude", g.getDouble("lat")).put("longitude", g.getDouble("lng")))
                    .put("team", g.optString("team"))
                    .put("raid", g.optJSONObject("raid") ?: JSONObject.NULL))
            }
            groups.put(JSONObject().put("s2CellId", cell).put("mapObjectsByType", JSONArray()
                .put(JSONObject().put("type", "PGO_GYM").put("mapObjects", JSONArray(inCell)))))
        }
        val data = JSONObject().put("realityChannelMapObjectsByS2Cells",
            JSONObject().put("mapObjectsByS2CellsAndTypes", groups))
        return MockResponse().setHeader("Content-Type", "application/json")
            .setBody(JSONObject().put("data", data).toString())
    }
}
