package app.linking

/** The URLs of the last status response, and the warning for a status the SDK does not know. */
internal class LinkingState(val onUnknownStatus: () -> Unit) {
    @Volatile
    var linkingUrl: String? = null

    @Volatile
    var rewardHubUrl: String? = null

    @Volatile
    var offerUrl: String? = null
}
