package storage

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import java.io.File

/**
 * Owns the one preferences DataStore of [file]. DataStore allows a single instance per file, so
 * GartelorLink keeps one provider for the process and every SDK instance shares it.
 */
internal class DataStoreProvider(file: File) {
    val dataStore: DataStore<Preferences> = PreferenceDataStoreFactory.create { file }
}
