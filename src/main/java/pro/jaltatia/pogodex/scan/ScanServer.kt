/*
 * Uploads captured frames as JPEG multipart parts to the server's scan endpoint and returns the
 * reply's "fiche" object. Callers check enabled, which needs both a non-empty key and the local
 * serverAnalysis setting; analyse does not check it. Every failure is logged and becomes null.
 */
package pro.jaltatia.pogodex.scan

import android.content.Context
import android.graphics.Bitmap
import android.util.Log

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

import pro.jaltatia.pogodex.sync.Settings

/**
 * Analyse SERVEUR : envoie les fiches brutes au serveur, qui renvoie la
 * fiche analysée.
 *
 * [analyse] retourne l'objet `fiche` de la réponse — null en cas d'échec.
 */
object ScanServer {

    private const val TAG = "PogodexScanServer"

    // clé d'API du serveur (vide : analyse serveur indisponible)
    private const val API_KEY = ""

    /**
     * A single client serves every analyse call; a stalled read fails after 45 seconds and yields
     * null.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    val configured: Boolean
        get() = API_KEY.isNotEmpty()

    fun enabled(c: Context): Boolean =
        configured && ScanSettings.serverAnalysis(c)

    fun analyse(c: Context, shots: List<Frame>, formId: Int?): JSONObject? {
        val b = MultipartBody.Builder().setType(MultipartBody.FORM)
        shots.forEachIndexed { i, f ->
            val jpg = ByteArrayOutputStream().also {
                // Each bitmap is compressed at JPEG quality 90; parts share the field "images",
                // named fiche_0.jpg, fiche_1.jpg… in list order.
                f.bmp.compress(Bitmap.CompressFormat.JPEG, 90, it)
            }.toByteArray()
            b.addFormDataPart("images", "fiche_$i.jpg",
                jpg.toRequestBody("image/jpeg".toMediaType()))
        }
        // Sent only when given: 12 becomes the text part "12".
        formId?.let { b.addFormDataPart("form_id", it.toString()) }
        val req = Request.Builder()
            .url("${Settings(c).apiBase}/api/v1/scan/fiche")
            .header("X-Api-Key", API_KEY)
            .post(b.build()).build()
        return try {
            http.newCall(req).execute().use { r ->
                if (!r.isSuccessful) throw IOException("HTTP ${r.code} " + (r.body?.string()?.take(200) ?: ""))
                val j = JSONObject(r.body?.string() ?: throw IOException("réponse vide"))
                // A missing or non-object "fiche" also yields null.
                j.optJSONObject("fiche")
            }
        } catch (e: Exception) {
            Log.w(TAG, "analyse serveur impossible", e)
            null
        }
    }
}
