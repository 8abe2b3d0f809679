package pro.jaltatia.pogodex.scan.pokedex

/** Which tile strip a partial belongs to. */
enum class Kind { FORM, VARIANT }
