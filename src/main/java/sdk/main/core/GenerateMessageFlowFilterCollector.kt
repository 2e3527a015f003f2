package sdk.main.core

import kotlinx.coroutines.flow.FlowCollector
import sdk.main.core.ext.getNowMs
import sdk.main.core.inappmessaging.model.message.IAMMessage

/** 
 * Collector for message flow events
 * 
 * @param downstream Downstream flow collector
 * @param owner Parent module whose already shown message ids are checked
 */
internal class GenerateMessageFlowFilterCollector<T>(private val downstream: FlowCollector<T>, private val owner: ModuleIAMFlows) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Unchecked cast: a value that is not an IAMMessage throws ClassCastException.
        value as IAMMessage
        // Passes only if not expired, showCount is above 0 and the id was never shown. A null
        // endDate means no expiry.
        val shouldShow: Boolean = if (value.endDate != null) {
            value.endDate!!.time > getNowMs() && value.showCount > 0 && !owner.shownMessageIds.contains(value.id)
        } else {
            value.showCount > 0 && !owner.shownMessageIds.contains(value.id)
        }
        if (shouldShow) {
            downstream.emit(value)
        }
    }

}
