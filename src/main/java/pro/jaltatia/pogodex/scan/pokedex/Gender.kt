package pro.jaltatia.pogodex.scan.pokedex

/** Genres détectés sur la fiche ouverte. */
data class Gender(val male: Boolean, val female: Boolean, val genderless: Boolean)
