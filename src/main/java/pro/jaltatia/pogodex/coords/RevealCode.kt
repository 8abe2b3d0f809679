package pro.jaltatia.pogodex.coords

import org.json.JSONObject

/** Coordonnées révélées à partir du reveal_code de la proposition. */
internal suspend fun revealCode(token: String, r: JSONObject): String =
    CoordsClient.reveal(token, r.optString("reveal_code"))
