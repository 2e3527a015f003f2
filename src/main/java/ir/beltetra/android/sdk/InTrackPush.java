/*
 * Exposes PushHandler and its Message and Button interfaces under this SDK package.
 */
package ir.beltetra.android.sdk;

import sdk.main.core.PushHandler;

public class InTrackPush extends PushHandler {
    public interface Message extends PushHandler.Message {
    }

    public interface Button extends PushHandler.Button {
    }

}
