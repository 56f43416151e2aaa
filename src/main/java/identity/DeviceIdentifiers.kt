package identity

import co.gartelor.link.api.Config

/** The device (gaid, asid, oaid) and partner (adid, afid) identifiers of a config. */
internal object DeviceIdentifiers {
    fun isAvailable(config: Config): Boolean =
        listOf(config.gaid, config.asid, config.oaid, config.adid, config.afid).any { !it.isNullOrBlank() }
}
