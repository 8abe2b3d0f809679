package pro.jaltatia.pogodex.pilot

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Les mesures propres au téléphone (coordonnées en pixels de l'écran, délais), lues dans
 * les préférences « pilotEngine ».
 */
class PilotSettings(c: Context) {

    private val prefs = c.getSharedPreferences("pilotEngine", Context.MODE_PRIVATE)

    companion object {
        /** Les réglages modifiables : clé, libellé. */
        val KEYS: List<Pair<String, String>> = listOf(
            "listX" to "Liste : x des entrées",
            "listBottomY" to "Liste : y de l'entrée du bas",
            "listStep" to "Liste : écart entre entrées",
            "listMax" to "Liste : entrées au plus",
            "pokemonX" to "Pokémon à capturer : x",
            "pokemonY" to "Pokémon à capturer : y",
            "throwX" to "Lancer : x",
            "throwFromY" to "Lancer : y de départ",
            "throwToY" to "Lancer : y d'arrivée",
            "throwMs" to "Lancer : durée (ms)",
            "throwWaitS" to "Lancer : attente (s)",
            "throws" to "Lancers par essai",
            "ballY" to "Poké Ball de la rencontre : y",
            "fleeX" to "Fuite : x",
            "fleeY" to "Fuite : y",
            "cooldownMaxMin" to "Cooldown attendu au plus (min)",
            "afterTapMs" to "Après le clic (ms)",
            "notifWaitS" to "Attente de la notification (s)",
            "afterWalkS" to "Attente après la marche (s)",
            "walkM" to "Marche (m)",
            "circleStartM" to "Cercle : premier rayon (m)",
            "circleStepM" to "Cercle : rayon ajouté à chaque tour (m)",
            "circleMaxM" to "Cercle : rayon maximal (m)",
            "speedKmh" to "Marche : vitesse (km/h)",
        )

        private fun prefs(c: Context) = c.getSharedPreferences("pilotEngine", Context.MODE_PRIVATE)

        /** Le formulaire : clé, libellé et valeur enregistrée (null : celle par défaut). */
        fun toJson(c: Context): JSONArray = JSONArray(KEYS.map { (key, label) ->
            JSONObject().put("key", key).put("label", label)
                .put("value", if (prefs(c).contains(key)) prefs(c).getInt(key, 0) else JSONObject.NULL)
        })

        /** Enregistre les valeurs données, en entiers ; null rend la valeur par défaut. */
        fun update(c: Context, values: JSONObject) {
            val ed = prefs(c).edit()
            for ((key, _) in KEYS) if (values.has(key)) {
                if (values.isNull(key)) ed.remove(key) else ed.putInt(key, values.getInt(key))
            }
            ed.apply()
        }
    }

    // La liste des entrées.
    val listX = prefs.getInt("listX", 79)
    /** Ordonnée de l'entrée du bas de la liste. */
    val listBottomY = prefs.getInt("listBottomY", 1810)
    val listStep = prefs.getInt("listStep", 112)
    val listMax = prefs.getInt("listMax", 8)

    // Le Pokémon à capturer.
    val pokemonX = prefs.getInt("pokemonX", 540)
    val pokemonY = prefs.getInt("pokemonY", 1530)

    /** Le lancer, d'un coup de doigt de bas en haut. */
    val throwX = prefs.getInt("throwX", 540)
    val throwFromY = prefs.getInt("throwFromY", 2050)
    val throwToY = prefs.getInt("throwToY", 950)
    val throwMs = prefs.getInt("throwMs", 220).toLong()
    val throwWaitMs = prefs.getInt("throwWaitS", 9) * 1000L

    val throws = prefs.getInt("throws", 5)

    // Écran de rencontre.
    val ballY = prefs.getInt("ballY", 2160)
    val closeY = prefs.getInt("closeY", 2190)
    val rotateY = prefs.getInt("rotateY", 1250)
    val rotations = prefs.getInt("rotations", 6)
    val fleeX = prefs.getInt("fleeX", 90)
    val fleeY = prefs.getInt("fleeY", 155)

    /** Cooldown attendu au plus. */
    val cooldownMaxMs = prefs.getInt("cooldownMaxMin", 60) * 60_000L
    val afterTapMs = prefs.getInt("afterTapMs", 1_000).toLong()
    /** Combien de temps laisser à la notification pour arriver. */
    val notifWaitMs = prefs.getInt("notifWaitS", 25) * 1_000L
    val afterWalkMs = prefs.getInt("afterWalkS", 20) * 1_000L

    // Cercle de recherche : premier rayon, rayon ajouté à chaque tour, rayon maximal.
    val circleStartM = prefs.getInt("circleStartM", 5).toDouble()
    val circleStepM = prefs.getInt("circleStepM", 5).toDouble()
    val circleMaxM = prefs.getInt("circleMaxM", 40).toDouble()
    /** Vitesse de marche, au moins 1 km/h. */
    val speedKmh = prefs.getInt("speedKmh", 10).coerceAtLeast(1)
    val walkMeters = prefs.getInt("walkM", 40).toDouble()
}
