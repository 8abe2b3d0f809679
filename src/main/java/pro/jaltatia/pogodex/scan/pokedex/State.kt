package pro.jaltatia.pogodex.scan.pokedex

/** État d'une tuile. */
enum class State { NO_FICHE, NOT_TOP, LOST, NEED_DOWN, NEED_UP, COMPLETE, ALREADY }
