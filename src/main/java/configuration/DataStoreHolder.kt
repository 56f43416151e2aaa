package configuration

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import app.gartelor.prefs.PreferencesStore
import kotlinx.coroutines.flow.first
import storage.DataStoreProvider

/** The SDK instance's access to the shared preferences DataStore. */
internal class DataStoreHolder(provider: DataStoreProvider) : PreferencesStore {
    override val dataStore: DataStore<Preferences> = provider.dataStore

    @Volatile
    private var loaded = false

    /** Reads the store once, so later reads see what is persisted without waiting for the file. */
    suspend fun ensureLoaded(context: Context) {
        if (loaded) return
        dataStore.data.first()
        loaded = true
    }
}
