/*
 * Logs a warning through the controller's logger when a link availability status is not recognised
 * and is treated as NotAvailable.
 */
package app.linking

import co.gartelor.link.api.warning

internal class UnsupportedStatusReporter(
    private val controller: LinkingController,
) : () -> Unit {
    override fun invoke() {
        warning(
            this.controller.logger, "GartelorLink.Linking",
            "Unknown link availability status received; treating as NotAvailable"
        )
    }
}
