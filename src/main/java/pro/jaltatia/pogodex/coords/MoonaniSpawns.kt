package pro.jaltatia.pogodex.coords

import org.json.JSONObject

/** Moonani spawns near the center for the given species. */
internal suspend fun spawnsNear(center: Pair<Double, Double>, species: Collection<Int>): List<JSONObject> =
    MoonaniClient.spawns(center, species)
