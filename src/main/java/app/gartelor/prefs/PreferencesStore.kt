package app.gartelor.prefs

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences

/** Owner of the SDK's preferences DataStore. */
internal interface PreferencesStore {
    val dataStore: DataStore<Preferences>
}
