package sdk.main.core

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import sdk.main.core.inappmessaging.model.message.IAMMessage

/** 
 * Filters messages based on show count, end date and whether they were already shown
 * 
 * @param upstream Upstream message flow
 * @param owner Parent module whose already shown message ids are checked
 */
internal class GenerateMessageFlowFilter(private val upstream: Flow<IAMMessage>, private val owner: ModuleIAMFlows) : Flow<IAMMessage> {
    /**
     * Each collect wraps the given collector anew. Messages are filtered lazily, in upstream
     * order.
     */
    override suspend fun collect(collector: FlowCollector<IAMMessage>) {
        upstream.collect(GenerateMessageFlowFilterCollector(collector, owner = owner))
    }

}
