/*
 * Logs the same warning as the reporter, through the controller's logger, for an unrecognised link
 * availability status that is treated as NotAvailable.
 */
package app.linking

import co.gartelor.link.api.warning

internal class UnsupportedStatusWarner(
    private val controller: LinkingController,
) : () -> Unit {
    override fun invoke() {
        warning(
            this.controller.logger,
            "GartelorLink.Linking",
            "Unknown link availability status received; treating as NotAvailable"
        )
    }
}
