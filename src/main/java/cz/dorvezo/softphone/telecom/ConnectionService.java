/*
 * Hands Telecom a new self-managed Connection for each outgoing or incoming call on the app's
 * account, with the request's address shown to the user. Outgoing connections start out dialing
 * and incoming ones ringing. Each connection tears itself down when Telecom asks it to disconnect.
 */
package cz.dorvezo.softphone.telecom;

import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.telecom.TelecomLog;

/**
 * The app's Telecom connection service: the component its phone account names. Telecom asks it
 * for the connection of each call placed through the app's account.
 */
public class ConnectionService extends android.telecom.ConnectionService {
	private static final Log LOG = TelecomLog.createLog(ConnectionService.class);

	@Override
	public Connection onCreateOutgoingConnection(PhoneAccountHandle handle, ConnectionRequest request) {
		LOG.info("Outgoing connection to %s", request.getAddress());
		Connection connection = createConnection(request);
		// The state is set before the connection is returned, so Telecom sees the call in progress
		// from the start.
		connection.setDialing();
		return connection;
	}

	@Override
	public Connection onCreateIncomingConnection(PhoneAccountHandle handle, ConnectionRequest request) {
		LOG.info("Incoming connection from %s", request.getAddress());
		Connection connection = createConnection(request);
		// An incoming connection is ringing as soon as Telecom receives it.
		connection.setRinging();
		return connection;
	}

	/**
	 * Both directions share this; the caller sets the dialing or ringing state afterward.
	 */
	private static Connection createConnection(ConnectionRequest request) {
		Connection connection = new Connection() {
			@Override
			public void onDisconnect() {
				// A disconnect request from Telecom destroys the connection.
				destroy();
			}
		};
		connection.setAddress(request.getAddress(), TelecomManager.PRESENTATION_ALLOWED);
		// This replaces all connection properties with just PROPERTY_SELF_MANAGED, so the app
		// draws its own call screen instead of the system's.
		connection.setConnectionProperties(Connection.PROPERTY_SELF_MANAGED);
		return connection;
	}
}
