package app.gartelor.poll

/** Query of one notifications page: the page after [afterCursor], at most [limit] items. */
internal data class NotificationListParams(
    val accountId: String?,
    val afterCursor: String?,
    val limit: Int?,
)
