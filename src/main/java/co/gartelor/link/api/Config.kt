package co.gartelor.link.api

/**
 * Account settings for [GartelorLink.init]. At least one device or partner identifier is needed;
 * [accountId] is the host's own id for the player.
 */
data class Config(
    val integrationKey: String,
    val gaid: String? = null,
    val asid: String? = null,
    val oaid: String? = null,
    val adid: String? = null,
    val afid: String? = null,
    val accountId: String? = null,
    val notificationsPollingIntervalSec: Int = 30,
    /** SDK platform sent to the API: "android", or "unity" for a config from the Unity bridge. */
    internal val sdkPlatform: String = PLATFORM_ANDROID,
)

internal const val PLATFORM_ANDROID = "android"
internal const val PLATFORM_UNITY = "unity"

/** Marks a config built by the Unity bridge, so the API sees Unity as the SDK platform. */
internal fun Config.toUnityBridgeConfig(): Config = copy(sdkPlatform = PLATFORM_UNITY)
