package pro.jaltatia.pogodex.scan.pokedex

internal class Session(val number: Int, val name: String, val headerY: Int) {
    var offset = 0
    /** Latest downscaled frame. */
    var last: Small? = null
    /** Screen Y ranges captured so far. */
    val coverage = mutableListOf<IntRange>()
    /**
     * Insertion order is kept, and putting an existing key replaces its Word without moving it, so
     * iteration follows first sighting.
     */
    val words = LinkedHashMap<String, Word>()
    val tiles = mutableListOf<TileRec>()
    /** Partially visible tiles awaiting completion. */
    val partials = mutableListOf<Partial>()
    /** Alert-bubble Y recorded during this session. */
    var alertY: Int? = null

    var gender: Gender? = null
    var types = emptyList<String>()
    var seen: Int? = null
    var caught: Int? = null

    var saved = false
}
