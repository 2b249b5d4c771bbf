package com.calnolio.sarah.client.communication;

/**
 * Is told when the client has logged in to a server and before it logs off.
 */
public interface SarahConnectionListener {

	void postLogin();

	void preLogoff();
}
