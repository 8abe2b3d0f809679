package pro.jaltatia.pogodex.coords

import org.json.JSONObject

/**
 * Recherche autour de `center`, avec les filtres shiny et IV 100 % ; sans liste de Pokémon,
 * la recherche se fait sur une liste vide.
 */
private suspend fun searchFoundPogo(
    token: String,
    shinyOnly: Boolean,
    perfectOnly: Boolean,
    center: Pair<Double, Double>,
    queryPogo: List<Int>?,
): List<JSONObject> = CoordsClient.search(token, shinyOnly, perfectOnly, center, queryPogo ?: emptyList())
