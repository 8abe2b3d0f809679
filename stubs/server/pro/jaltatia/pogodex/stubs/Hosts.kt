// Stand-in routing for the fixed outside hosts the app names (coordinates API, moonani, the game's map
// server): an OkHttp client, set as the app's shared ApiClient.http, that sends each named host to its
// stand-in on 127.0.0.1, keeping the path and query as the app sent them.
package pro.jaltatia.pogodex.stubs

import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import pro.jaltatia.pogodex.sync.ApiClient

object Hosts {
    /** Le client de l'application tel qu'il était avant tout routage. */
    private val direct = ApiClient.http

    /** Installe dans [ApiClient.http] un client qui envoie chaque hôte de [routes] à son remplaçant. */
    fun route(routes: Map<String, HttpUrl>) {
        ApiClient.http = direct.newBuilder().addInterceptor { chain ->
            val req = chain.request()
            val to = routes[req.url.host] ?: return@addInterceptor chain.proceed(req)
            chain.proceed(req.newBuilder()
                .url(req.url.newBuilder().scheme(to.scheme).host(to.host).port(to.port).build()).build())
        }.build()
    }
}
