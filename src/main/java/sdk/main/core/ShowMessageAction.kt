package sdk.main.core

import java.util.HashMap
import sdk.main.core.inappmessaging.model.message.IAMMessage

/** 
 * Shows a message and remembers it as shown; on failure reports the error and drops the message
 * 
 * @param owner Reference to parent module for message handling
 */
internal class ShowMessageAction(private val owner: ModuleIAMFlows) : suspend (IAMMessage?) -> Unit {
    override suspend fun invoke(message: IAMMessage?) {
        // A null message is ignored with no log or event.
        if (message != null) {
            CoreInternal.sharedInstance()?.L?.i("[ModuleIAMFlows] GoingToShow ${message}")
            try {
                owner.iamModule.displayProperMessage(owner.iamModule.buildMessage(message))
                // Added only after display succeeds, so a failed message is never marked shown. A
                // null id is stored as "null".
                owner.shownMessageIds.add(message.id ?: "null")
                CoreInternal.sharedInstance()?.L?.i("[ModuleIAMFlows] shownMessageIds ${owner.shownMessageIds}")
            } catch (e: Exception) {
                val eventData = HashMap<String, String>()
                eventData["id"] = message.id ?: ""
                eventData["reason"] = e.message ?: ""
                CoreInternal.sharedInstance().events().recordSystemEvent(ModuleIAM.FAILED_EVENT_KEY, eventData)
                CoreInternal.sharedInstance()?.L?.e("[ModuleIAMFlows] displayProperMessage Error $e")
                // On failure the message is dropped from the parsed messages and the store is
                // rewritten, so it is not offered again.
                owner.iamModule.parsedMessages.remove(message.id)
                owner.iamModule.storeMessages()

            }
        }
    }

}
