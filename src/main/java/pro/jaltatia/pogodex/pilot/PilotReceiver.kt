package pro.jaltatia.pogodex.pilot

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import java.util.concurrent.atomic.AtomicBoolean
import pro.jaltatia.pogodex.coords.CoordsBubble
import pro.jaltatia.pogodex.coords.VisitedPlaces

/**
 * Reçoit du bot son compte rendu et ses commandes, et lui répond par le résultat du
 * broadcast ordonné.
 */
class PilotReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Le compte rendu est raccourci à 200 caractères.
        val text = intent.getStringExtra("etat")?.trim()?.take(200)
        if (!text.isNullOrEmpty()) Pilot.botStatus(context, text)

        // Essai de rencontre, seulement si le moteur local ne tourne pas.
        if (intent.getStringExtra("commande") == "essai-rencontre"
            && !PilotEngine.running
        ) {
            PilotEngine.testEncounter(
                context, intent.getStringExtra("cible")
            )
            if (isOrderedBroadcast) setResult(Activity.RESULT_OK, "essai lancé", null)
            return
        }

        // Le code n'est rendu que pour un pilotage actif côté serveur.
        val code = if (Pilot.active(context) && !Pilot.onPhone(context)) Pilot.code(context) else null
        if (!isOrderedBroadcast) return
        if (code == null) {
            setResult(Activity.RESULT_CANCELED, "", null)
            return
        }
        // Autres commandes : prochain spawn, état du lieu.
        when (intent.getStringExtra("commande")) {
            "spawn" -> {
                val pending = goAsync()
                val done = AtomicBoolean(false)
                // Répond une seule fois : réponse du site ou délai dépassé.
                fun finish(v: String) {
                    if (done.compareAndSet(false, true)) {
                        pending.setResult(Activity.RESULT_OK, v, null)
                        pending.finish()
                    }
                }
                val main = Handler(Looper.getMainLooper())
                main.post {
                    CoordsBubble.pilotNext(
                        context.applicationContext
                    ) { v -> finish(v) }
                }
                main.postDelayed({ finish("erreur : pas de réponse du site") }, 25_000L)
                return
            }
            "lieu" -> {
                // L'état du lieu courant.
                val s = VisitedPlaces.stateFor(context)
                setResult(
                    Activity.RESULT_OK,
                    when (s) {
                        is VisitedPlaces.State.New -> "nouveau"
                        is VisitedPlaces.State.Seen -> "visite:${s.agoMs}"
                        else -> "inconnu"
                    },
                    null
                )
                return
            }
        }
        // Commande inconnue : refus ; sans commande, le bot reçoit le code.
        if (intent.getStringExtra("commande")?.isNotEmpty() == true) {
            setResult(Activity.RESULT_CANCELED, "commande inconnue", null)
            return
        }
        setResult(Activity.RESULT_OK, code, null)
    }
}
