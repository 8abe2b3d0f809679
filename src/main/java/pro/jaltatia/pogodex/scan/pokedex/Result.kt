package pro.jaltatia.pogodex.scan.pokedex

/** One scan result. */
data class Result(
    val state: State,
    /** Dex number, if detected. */
    val number: Int? = null,
    /** Pokémon name as shown by the game. */
    val name: String = "",
    /** Short human note. */
    val detail: String = "",
)
