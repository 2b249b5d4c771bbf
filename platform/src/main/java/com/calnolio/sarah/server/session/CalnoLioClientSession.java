package com.calnolio.sarah.server.session;

/**
 * A session of the desktop client that works on a model database.
 */
public interface CalnoLioClientSession extends LNFCSession, DatabaseUserSession {
}
