package pro.jaltatia.pogodex.coords

import kotlin.comparisons.compareValues
import org.json.JSONObject

private inline fun SearchCompareBy.thenByDescending(crossinline selector: (Triple<JSONObject, Any?, Boolean>) -> Long?) =
    // b comparé à a : ordre décroissant de la clé (le despawn le plus tard en premier).
    object :
        Comparator<Triple<JSONObject, Any?, Boolean>> {
        override fun compare(a: Triple<JSONObject, Any?, Boolean>, b: Triple<JSONObject, Any?, Boolean>) =
            this@thenByDescending.compare(a, b).let {
                if (it != 0) it else compareValues(selector(b) ?: 0L, selector(a) ?: 0L)
            }
    }
