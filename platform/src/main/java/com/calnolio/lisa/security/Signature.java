package com.calnolio.lisa.security;

import java.io.Serializable;

/**
 * What a user hands over to prove who they are when signing (for example a password hash);
 * the receiver verifies it.
 */
public interface Signature extends Serializable {
}
