package com.calnolio.common.ide.external;

/**
 * Describes the program an IDE program runs in (the client, a server job ...); the IDE's
 * external access is set up with it.
 */
public interface EnvironmentConfiguration {
}
