package com.zenrito.gameopsne;

import org.json.JSONObject;

/**
 * Holds only the callback type; it has no state of its own.
 */
public class GOPNotificationsManager {

    /**
     * Receives the params of the notification that brought the game to the foreground.
     */
    public interface BroughtToForegroundFromNotificationCallback {
        void onBroughtToForegroundFromNotification(JSONObject params);
    }
}
