package com.calnolio.base.scotty;

import java.io.Serializable;

/**
 * A value that can be beamed (serialized) to another stage or stored: beamable objects and the
 * beamable collections.
 */
public interface Beamable extends Serializable {
}
