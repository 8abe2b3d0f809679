package pro.jaltatia.pogodex.coords

/**
 * No catching here: any failure from CoordsClient.catalog reaches the caller.
 */
private suspend fun searchSelectionCatalog(token: String): List<CoordsClient.CatalogForm> =
    CoordsClient.catalog(token)
