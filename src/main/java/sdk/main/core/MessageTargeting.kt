package sdk.main.core

import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.flow.Flow
import sdk.main.core.ext.nowMs
import sdk.main.core.inappmessaging.model.message.EventModel
import sdk.main.core.inappmessaging.model.message.IAMMessage
import sdk.main.core.inappmessaging.model.message.WhenAndWhereConditions

/**
 * The times and counts a message's conditions are checked against; screenTime is null when no
 * screen matched.
 */
internal class ScreenTimeResult(
    val conditions: WhenAndWhereConditions,
    val screenTime: Long?,
    val sessionTime: Long,
    val screenViews: Int?,
    val message: IAMMessage?,
)

/**
 * The resumed screen whose title is conditions.screen (any resumed screen when it is empty) and
 * whose screen data holds every screenParameters pair.
 */
internal fun Map<ScreenUnion, ScreenData>.matchScreen(conditions: WhenAndWhereConditions): ScreenData? =
    entries.firstOrNull { (screen, data) ->
        data.state == Lifecycle.State.RESUMED &&
            (conditions.screen.isNullOrEmpty() || screen.screenTitle == conditions.screen) &&
            conditions.screenParameters.orEmpty().all { (key, value) -> data.screenData?.get(key)?.toString() == value }
    }?.value

/**
 * screenTime is milliseconds since the screen's lastTimeCheck, and null when no screen matched.
 * The message is null when parsedMessages no longer holds its id.
 */
internal fun ScreenData?.screenTime(conditions: WhenAndWhereConditions, flows: ModuleIAMFlows, message: IAMMessage) =
    ScreenTimeResult(
        conditions = conditions,
        screenTime = this?.let { nowMs - it.lastTimeCheck },
        sessionTime = flows.sessionTotalTime.value,
        screenViews = flows.campaignDataPrefs.screenViewCount(message),
        message = flows.iamModule.parsedMessages[message.id],
    )

/**
 * A screen matched and each given minimum is reached: screenTime and sessionTime in seconds,
 * screenViews as a count.
 */
internal fun ScreenTimeResult.filteredScreenTime(): Boolean {
    // Without a matched screen the conditions never pass, whatever their minimums.
    val onScreen = screenTime ?: return false
    // Minimums are in seconds and the measured times in milliseconds. For example, screenTime 5
    // needs at least 5000 ms. A missing view count counts as 0.
    return (conditions.screenTime == null || onScreen >= conditions.screenTime!! * 1000) &&
        (conditions.sessionTime == null || sessionTime >= conditions.sessionTime!! * 1000) &&
        (conditions.screenViews == null || (screenViews ?: 0) >= conditions.screenViews!!)
}

/**
 * Compares with the copy parsedMessages held when the result was built, so it is false once that
 * copy was dropped or replaced by an unequal one.
 */
internal fun ScreenTimeResult.messageDeepEquals(message: IAMMessage) = this.message == message

/**
 * The event has the name of a term and every segmentation pair of that term.
 */
internal fun EventModel.filteredEvents(customEvent: WhenAndWhereConditions.CustomEvent) =
    customEvent.terms.orEmpty().any { term ->
        term.name == name &&
            term.segmentation.orEmpty().all { (key, value) -> segmentations[key]?.toString() == value }
    }

/**
 * Still held by flows, with shows left and not past its end date.
 */
internal fun IAMMessage.scheduleFilter(flows: ModuleIAMFlows): Boolean =
    flows.iamModule.parsedMessages.containsKey(id) && showCount > 0 && (endDate?.let { it.time > nowMs } ?: true)

/**
 * Messages that pass the filter are shown one at a time, in the order they are collected.
 */
internal suspend fun Flow<IAMMessage>.processMessageFlow(flows: ModuleIAMFlows) {
    val showMessage = ShowMessageAction(flows)
    GenerateMessageFlowFilter(this, flows).collect { showMessage(it) }
}
