package pro.jaltatia.pogodex.coords

/**
 * Called from loadCatalog on Dispatchers.IO; exceptions propagate to its handler.
 */
internal suspend fun fetchCatalog(token: String): List<CoordsClient.CatalogForm> =
    CoordsClient.catalog(token)
