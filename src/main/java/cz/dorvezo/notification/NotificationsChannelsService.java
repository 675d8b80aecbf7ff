/*
 * An application service that creates the app's notification channels and rebuilds the messaging
 * channels after a tone change.
 */
package cz.dorvezo.notification;

import cz.dorvezo.startup.ApplicationServices;

public interface NotificationsChannelsService extends ApplicationServices.Service {
	/** Creates every channel the app posts on. */
	void registerNotificationChannels();

	/** Recreates the messaging channels, so that they follow the current message tone. */
	void updateMessagingNotificationChannels();
}
