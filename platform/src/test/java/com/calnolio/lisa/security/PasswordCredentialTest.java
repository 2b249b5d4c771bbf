/*
 * Checks that a credential created from a password matches only that exact password, with case
 * counting, and matches a client-side hash only when the hash was made with the credential's own
 * salt.
 */
package com.calnolio.lisa.security;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PasswordCredentialTest {

	@Test
	void matchesThePasswordAndTheClientsHashWithTheStoredSaltOnly() {
		PasswordCredential credential = PasswordCredential.create("secret");
		assertTrue(credential.matches(Password.valueOf("secret")));
		assertFalse(credential.matches(Password.valueOf("Secret")));

		// a client hashes with the salt the server hands out (SessionServlet.readSalt)
		assertTrue(credential.matches(PasswordCoder.decode(PasswordCoder.encode("secret", credential.getSalt()))));
		assertFalse(credential.matches(PasswordCoder.decode(PasswordCoder.encode("wrong", credential.getSalt()))));
		// A hash encoded without the credential's salt must not match, even for the right
		// password.
		assertFalse(credential.matches(PasswordCoder.decode(PasswordCoder.encode("secret"))));
	}
}
