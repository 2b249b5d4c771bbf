package com.calnolio.base.scotty;

import java.io.Serializable;

/**
 * Base of objects that can be beamed (sent or stored with their state) by Scotty.
 */
public abstract class BeamableObject implements Beamable, Serializable {

	private static final long serialVersionUID = 1L;
}
