package com.calnolio.sarah.client;

/**
 * States of the client beyond running, which parts of it may ask for while it shuts down.
 */
public enum SarahClientExtendedState {
	/** the client ends in order to start again */
	RESTARTING
}
