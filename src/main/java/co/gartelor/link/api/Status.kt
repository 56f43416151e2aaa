package co.gartelor.link.api

/** The account's link status, as [GartelorLink.onStatusChanged] reports it. */
sealed class Status {
    /** init has not resolved a status yet. */
    data object NotInitialized : Status()

    /** The killswitch is on: the config could not be loaded, and most calls do nothing. */
    data object Disabled : Status()

    /** The account can be linked. */
    data object Eligible : Status()

    /** The account is linked; [linkedAt] is the time the API gives for the link. */
    data class Linked(val linkedAt: String) : Status()

    /** Linking is not offered on this device or for this account. */
    data class NotAvailable(val reason: String, val isDevelopment: Boolean) : Status()

    /** The account may not be linked. */
    data object Blocked : Status()
}
