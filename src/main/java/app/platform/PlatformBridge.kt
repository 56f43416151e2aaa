package app.platform

import android.app.Activity
import android.content.Context
import co.gartelor.link.api.GartelorLogger
import co.gartelor.link.api.debug
import java.lang.ref.WeakReference

/** Finds the host Activity that SDK screens are shown over. */
internal class PlatformBridge(private val logger: GartelorLogger) {
    @Volatile
    private var bound: WeakReference<Activity>? = null

    /** Remembers the Activity that init was given, if it was one. */
    fun bind(context: Context) {
        bound = (context as? Activity)?.let(::WeakReference)
    }

    /** The given context when it is a live Activity, else the bound one, else null. */
    fun foreground(context: Context): Activity? {
        val activity = (context as? Activity ?: bound?.get())?.takeUnless { it.isFinishing || it.isDestroyed }
        if (activity == null) debug(logger, "GartelorLink.WebView", "No foreground Activity for $context")
        return activity
    }

    fun release() {
        bound = null
    }
}
