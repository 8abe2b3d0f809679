package pro.jaltatia.pogodex.overlay

import android.content.Context
import java.util.Comparator
import org.json.JSONObject

/** Départage par nom de Pokémon les quêtes égales pour le premier critère. */
class ThenByPokemonNameComparator(private val primary: Comparator<JSONObject>, private val c: Context) : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int {
        val first = primary.compare(a, b)
        return if (first != 0) {
            first
        } else {
            // Names are compared only when the first comparator returns 0, so they never override
            // its order.
            compareValues(QuestPanel.pokemonName(c, a), QuestPanel.pokemonName(c, b))
        }
    }
}
