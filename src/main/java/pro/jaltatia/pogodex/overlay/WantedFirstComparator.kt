package pro.jaltatia.pogodex.overlay

import java.util.Comparator
import org.json.JSONObject

/** Place d'abord les quêtes dont le Pokémon est recherché. */
class WantedFirstComparator(private val wanted: Set<Int>) : Comparator<JSONObject> {
    /**
     * Wanted quests map to 0 and the others to 1, so wanted ones sort first; a missing pokemon_id
     * reads as 0.
     */
    override fun compare(a: JSONObject, b: JSONObject): Int =
        compareValues(
            if (wanted.contains(a.optInt("pokemon_id"))) 0 else 1,
            if (wanted.contains(b.optInt("pokemon_id"))) 0 else 1,
        )
}
