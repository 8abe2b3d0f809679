// Plain stand-in for the Anthropic Messages API (api.anthropic.com/v1/messages, not reachable here): a
// MockWebServer on 127.0.0.1 that checks the API key and answers each message as the app's prompts ask:
// a text-only message gets "OK"; a message with a screenshot gets {"action":"tap"} at the centre of the
// image's vivid pixels (the one coloured thing on a grey screen), or {"action":"none"} when there are none.
package pro.jaltatia.pogodex.stubs

import java.io.ByteArrayInputStream
import java.net.InetAddress
import java.util.Base64
import java.util.concurrent.CopyOnWriteArraySet
import javax.imageio.ImageIO
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class AnthropicServer {
    private val server = MockWebServer()

    /** Clés d'API acceptées. */
    val keys = CopyOnWriteArraySet<String>()
    /** Modèles demandés, dans l'ordre. */
    val models: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    val url: HttpUrl get() = server.url("/")

    fun start(): AnthropicServer = apply {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    fun stop() = server.shutdown()

    private fun answer(request: RecordedRequest): MockResponse {
        if (request.requestUrl!!.encodedPath != "/v1/messages" || request.method != "POST") return error(404, "not_found_error", "Not found")
        if (request.getHeader("x-api-key") !in keys) return error(401, "authentication_error", "invalid x-api-key")
        val body = JSONObject(request.body.readUtf8())
        models += body.getString("model")
        val content = body.getJSONArray("messages").getJSONObject(0).getJSONArray("content")
        val image = (0 until content.length()).map { content.getJSONObject(it) }.firstOrNull { it.getString("type") == "image" }
        val text = image?.let { tap(Base64.getDecoder().decode(it.getJSONObject("source").getString("data"))) } ?: "OK"
        return MockResponse().setHeader("Content-Type", "application/json").setBody(JSONObject()
            .put("id", "msg_${System.nanoTime()}").put("type", "message").put("role", "assistant").put("model", body.getString("model"))
            .put("content", JSONArray().put(JSONObject().put("type", "text").put("text", text)))
            .put("stop_reason", "end_turn").toString())
    }

    /** Le centre des pixels vifs de l'image, ou « none ». */
    private fun tap(jpeg: ByteArray): String {
        val img = ImageIO.read(ByteArrayInputStream(jpeg))
        var n = 0; var sx = 0L; var sy = 0L
        for (y in 0 until img.height) for (x in 0 until img.width) {
            val p = img.getRGB(x, y)
            val r = p shr 16 and 255; val g = p shr 8 and 255; val b = p and 255
            if (maxOf(r, g, b) - minOf(r, g, b) > 120) { n++; sx += x; sy += y }
        }
        if (n < 20) return """{"action": "none", "raison": "rien de visible"}"""
        return """{"action": "tap", "x": ${sx / n}, "y": ${sy / n}, "raison": "tache de couleur"}"""
    }

    private fun error(code: Int, type: String, message: String) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json")
        .setBody(JSONObject().put("type", "error").put("error", JSONObject().put("type", type).put("message", message)).toString())
}
