package app.tracking

import kotlinx.serialization.json.JsonObject

/** An SDK event with fixed parameters. */
internal sealed class TrackingEvent(val name: String) {
    fun params(): JsonObject = JsonObject(emptyMap())
}

internal object RewardHubOpenedEvent : TrackingEvent("link_reward_hub_opened")

internal object RewardHubClosedEvent : TrackingEvent("link_reward_hub_closed")

internal object OfferOpenedEvent : TrackingEvent("link_offer_opened")

internal object OfferClosedEvent : TrackingEvent("link_offer_closed")

/** link_browser_opened: linking continues in the system browser. */
internal val linkBrowserOpenedParams: JsonObject = JsonObject(emptyMap())

/** link_completed: the account became linked during this session. */
internal val linkCompletedParams: JsonObject = JsonObject(emptyMap())
