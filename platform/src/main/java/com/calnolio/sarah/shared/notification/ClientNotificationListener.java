package com.calnolio.sarah.shared.notification;

import java.util.EventListener;

/**
 * Hears the notifications the server sends to the client.
 */
public interface ClientNotificationListener extends EventListener {

	void notify(ClientNotificationEvent event);
}
