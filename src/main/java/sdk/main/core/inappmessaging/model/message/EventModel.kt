package sdk.main.core.inappmessaging.model.message

import sdk.main.core.UserDetails

/**
 * An event as in-app message targeting sees it.
 */
data class EventModel(
    val name: String,
    val segmentations: Map<String, Any>,
    val userDetails: UserDetails<*>?,
)
