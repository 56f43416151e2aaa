package configuration

import android.content.Context
import co.gartelor.link.api.Config

/**
 * Resolves the config an SDK instance runs with: blank optional values count as absent, so an
 * empty identifier neither passes the identifiers check nor makes two equal configs differ.
 */
internal class ConfigFetcher(
    private val context: Context,
    private val dataStoreHolder: DataStoreHolder,
) {
    suspend fun fetch(config: Config): Config {
        dataStoreHolder.ensureLoaded(context)
        return config.copy(
            gaid = config.gaid?.takeIf { it.isNotBlank() },
            asid = config.asid?.takeIf { it.isNotBlank() },
            oaid = config.oaid?.takeIf { it.isNotBlank() },
            adid = config.adid?.takeIf { it.isNotBlank() },
            afid = config.afid?.takeIf { it.isNotBlank() },
            accountId = config.accountId?.takeIf { it.isNotBlank() },
        )
    }
}
